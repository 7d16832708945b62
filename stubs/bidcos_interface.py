#!/usr/bin/env python3
"""Stand-in for a BidCos interface process, the host that BidCosRpcDispatcher talks to.

Serves the IBidCosClient members over XML-RPC (ISO-8859-1, paths / and /RPC2) for the devices of a
JSON data file (sample: stubs/bidcos_devices.json), keeps paramset values and links in memory and
calls back every callback registered with init (IBidCosServer): init -> listDevices + newDevices,
a changed VALUES value -> event, a put MASTER paramset -> updateDevice(hint 0),
a changed link -> updateDevice(hint 1). Unknown address: fault -2.

  python3 stubs/bidcos_interface.py --port 2001 --data stubs/bidcos_devices.json

A device reports a value when its setValue is called from outside, e.g.
  python3 -c "import xmlrpc.client as c; c.ServerProxy('http://127.0.0.1:2001').setValue('MEQ1000003:1', 'STATE', True)"
"""
import argparse
import json
import queue
import threading
import xmlrpc.client
from socketserver import ThreadingMixIn
from xmlrpc.server import SimpleXMLRPCServer

ENC = 'ISO-8859-1'
CAST = {'FLOAT': float, 'INTEGER': int, 'ENUM': int, 'BOOL': bool, 'ACTION': bool, 'STRING': str}


class Interface:
    def __init__(self, data):
        self._lock = threading.RLock()
        self._desc, self._pdesc, self._values, self._callbacks = {}, {}, {}, {}
        self._links = [dict({'NAME': '', 'DESCRIPTION': '', 'FLAGS': 0}, **l) for l in data.get('links', [])]
        self._queue = queue.Queue()
        threading.Thread(target=self._send, daemon=True).start()
        for dev in data['devices']:
            channels = dev.pop('channels')
            addr = dev['ADDRESS']
            self._add(addr, dict(dev, CHILDREN=['%s:%d' % (addr, i) for i in range(len(channels))]))
            for i, ch in enumerate(channels):
                self._add('%s:%d' % (addr, i), dict(ch, ADDRESS='%s:%d' % (addr, i), PARENT=addr,
                                                     PARENT_TYPE=dev['TYPE'], INDEX=i))

    def _add(self, addr, entry):
        sets = {key: entry.pop(key, {}) for key in (('MASTER', 'VALUES') if 'PARENT' in entry else ('MASTER',))}
        entry.setdefault('FLAGS', 1)
        entry['PARAMSETS'] = list(sets)
        self._desc[addr] = entry
        self._pdesc[addr], self._values[addr] = {}, {}
        for key, params in sets.items():
            self._pdesc[addr][key], self._values[addr][key] = {}, {}
            for order, (name, p) in enumerate(params.items()):
                p = dict({'ID': name, 'OPERATIONS': 7, 'FLAGS': 1, 'TAB_ORDER': order}, **p)
                value = CAST[p['TYPE']](p.pop('VALUE', p.get('DEFAULT', 0)))
                p.setdefault('DEFAULT', value)
                self._pdesc[addr][key][name], self._values[addr][key][name] = p, value

    # --- helpers -------------------------------------------------------------------------------
    def _entry(self, addr):
        if addr not in self._desc:
            raise xmlrpc.client.Fault(-2, 'Unknown instance: %s' % addr)
        return self._desc[addr]

    def _paramset(self, table, addr, key):
        self._entry(addr)
        if key not in table[addr]:
            raise xmlrpc.client.Fault(-3, 'Unknown paramset: %s' % key)
        return table[addr][key]

    def _set(self, addr, key, name, value):
        desc = self._paramset(self._pdesc, addr, key)
        if name not in desc:
            raise xmlrpc.client.Fault(-5, 'Unknown parameter: %s' % name)
        value = CAST[desc[name]['TYPE']](value)
        values = self._values[addr][key]
        changed = values[name] != value or desc[name]['TYPE'] == 'ACTION'
        values[name] = value
        if key == 'VALUES' and changed:
            self._notify('event', addr, name, value)

    def _link(self, sender, receiver):
        self._entry(sender), self._entry(receiver)
        for link in self._links:
            if link['SENDER'] == sender and link['RECEIVER'] == receiver:
                return link
        return None

    def _existing_link(self, sender, receiver):
        link = self._link(sender, receiver)
        if link is None:
            raise xmlrpc.client.Fault(-1, 'No link from %s to %s' % (sender, receiver))
        return link

    def _links_changed(self, sender, receiver):
        for addr in dict.fromkeys((sender, receiver)):
            self._notify('updateDevice', addr, 1)

    def _notify(self, method, *args):
        for interface_id, url in list(self._callbacks.items()):
            self._queue.put((url, method, (interface_id,) + args))

    def _send(self):
        while True:
            url, method, args = self._queue.get()
            try:
                proxy = xmlrpc.client.ServerProxy(url, allow_none=True, encoding=ENC)
                if method == 'init':
                    known = {d['ADDRESS'] for d in proxy.listDevices(args[0])}
                    with self._lock:
                        args = (args[0], [d for a, d in self._desc.items() if a not in known])
                    method = 'newDevices'
                getattr(proxy, method)(*args)
            except Exception as e:
                print('callback %s %s failed: %s' % (url, method, e), flush=True)

    # --- IBidCosClient -------------------------------------------------------------------------
    def init(self, url, interface_id=''):
        with self._lock:
            if not url or not interface_id:
                for key, value in list(self._callbacks.items()):
                    if key == interface_id or value.split('//')[-1] == url.split('//')[-1]:
                        del self._callbacks[key]
                return ''
            url = 'http://' + url.split('//')[-1]
            self._callbacks[interface_id] = url
            self._queue.put((url, 'init', (interface_id,)))
            return ''

    def listDevices(self):
        with self._lock:
            return list(self._desc.values())

    def getDeviceDescription(self, addr):
        with self._lock:
            return self._entry(addr)

    def getParamsetDescription(self, addr, key):
        with self._lock:
            return self._paramset(self._pdesc, addr, key)

    def getParamsetId(self, addr, key):
        with self._lock:
            self._paramset(self._pdesc, addr, key)
            entry = self._desc[addr]
            return '%s_%s_%s' % (entry.get('PARENT_TYPE', entry['TYPE']), entry.get('INDEX', 'DEVICE'), key)

    def getParamset(self, addr, key, flags=0):
        with self._lock:
            return self._paramset(self._values, addr, key)

    def putParamset(self, addr, key, values):
        with self._lock:
            for name, value in values.items():
                self._set(addr, key, name, value)
            if key == 'MASTER':
                self._notify('updateDevice', addr, 0)
            return ''

    def getValue(self, addr, name, flags=0):
        with self._lock:
            values = self._paramset(self._values, addr, 'VALUES')
            if name not in values:
                raise xmlrpc.client.Fault(-5, 'Unknown parameter: %s' % name)
            return values[name]

    def setValue(self, addr, name, value):
        with self._lock:
            self._set(addr, 'VALUES', name, value)
            return ''

    def getLinks(self, addr='', flags=0):
        with self._lock:
            if addr:
                self._entry(addr)
            return [l for l in self._links if not addr or addr in (l['SENDER'], l['RECEIVER'])
                    or addr in (l['SENDER'].split(':')[0], l['RECEIVER'].split(':')[0])]

    def addLink(self, sender, receiver, name='', description=''):
        with self._lock:
            link = self._link(sender, receiver)
            if link is None:
                link = dict(SENDER=sender, RECEIVER=receiver, FLAGS=0)
                self._links.append(link)
            link.update(NAME=name, DESCRIPTION=description)
            self._links_changed(sender, receiver)
            return ''

    def removeLink(self, sender, receiver):
        with self._lock:
            self._links.remove(self._existing_link(sender, receiver))
            self._links_changed(sender, receiver)
            return ''

    def setLinkInfo(self, sender, receiver, name, description):
        with self._lock:
            self._existing_link(sender, receiver).update(NAME=name, DESCRIPTION=description)
            return ''

    def getLinkInfo(self, sender, receiver):
        with self._lock:
            link = self._existing_link(sender, receiver)
            return {'NAME': link['NAME'], 'DESCRIPTION': link['DESCRIPTION']}

    def getLinkPeers(self, addr):
        with self._lock:
            self._entry(addr)
            return [l['RECEIVER'] if l['SENDER'] == addr else l['SENDER'] for l in self._links
                    if addr in (l['SENDER'], l['RECEIVER'])]


class Server(ThreadingMixIn, SimpleXMLRPCServer):
    daemon_threads = True


def main():
    parser = argparse.ArgumentParser(description='Stand-in for a BidCos interface process')
    parser.add_argument('--host', default='127.0.0.1')
    parser.add_argument('--port', type=int, default=2001)
    parser.add_argument('--data', default='stubs/bidcos_devices.json')
    args = parser.parse_args()
    with open(args.data, encoding='utf-8') as f:
        interface = Interface(json.load(f))
    server = Server((args.host, args.port), logRequests=False, allow_none=True, encoding=ENC)
    server.register_introspection_functions()
    server.register_instance(interface)
    print('bidcos_interface listening on %s:%d' % (args.host, args.port), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
