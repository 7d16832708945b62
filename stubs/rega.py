#!/usr/bin/env python3
"""Stand-in for ReGa, the logic layer that owns the web UI's sessions and uses the server's
virtual devices (Python 3 standard library only).

It serves the ReGa callback interface (IRegaClient) over XML-RPC: newDevices, listDevices,
setReadyConfig, event, updateDevice, deleteDevices. It keeps the device descriptions it is told
about (per interface id), prints every call it gets and records it for getCalls(). It answers the
web UI's session check isSessionAlive(sid) -> True only for the ids given with --sid.
With --server it registers at start by calling init(its own URL, interface id) on the server's
ReGa endpoint (retrying until the server is up) and unregisters on exit/SIGTERM with init(URL, "").
callServer(method, args) lets a test make any call on that endpoint as ReGa would.

  python3 stubs/rega.py --port 8181 --server http://127.0.0.1:8080/rega --interface-id VirtualDevices --sid abc
"""
import argparse
import signal
import socket
import sys
import threading
import time
import xmlrpc.client
from socketserver import ThreadingMixIn
from xmlrpc.server import SimpleXMLRPCRequestHandler, SimpleXMLRPCServer

ENCODING = 'ISO-8859-1'  # the server's ReGa clients read answers in this charset


def connect(url):
    # a proxy per use: its connection is not shared between threads
    return xmlrpc.client.ServerProxy(url, encoding=ENCODING, allow_none=True)


class Server(ThreadingMixIn, SimpleXMLRPCServer):
    # a call of the server may arrive while callServer waits for the server (e.g. deleteDevices during deleteDevice)
    daemon_threads = True


class Handler(SimpleXMLRPCRequestHandler):
    rpc_paths = ()  # any path


class Rega:
    def __init__(self, sids, server):
        self.sids = set(sids)
        self.server = server
        self.devices = {}  # interface id -> {address: description}
        self.calls = []

    def _record(self, *call):
        self.calls.append(list(call))
        print('ReGa got', *call, flush=True)

    def newDevices(self, interface_id, descriptions):
        self._record('newDevices', interface_id, [d.get('ADDRESS') for d in descriptions])
        known = self.devices.setdefault(interface_id, {})
        for d in descriptions:
            # the server writes a member it has no value for (null) as an empty value
            known[d['ADDRESS']] = {k: v for k, v in d.items() if v != ''}

    def listDevices(self, interface_id):
        return list(self.devices.get(interface_id, {}).values())

    def setReadyConfig(self, interface_id, address):
        self._record('setReadyConfig', interface_id, address)
        return address in self.devices.get(interface_id, {})

    def event(self, interface_id, address, value_key, value):
        self._record('event', interface_id, address, value_key, value)

    def updateDevice(self, interface_id, address, hint):
        self._record('updateDevice', interface_id, address, hint)

    def deleteDevices(self, interface_id, addresses):
        self._record('deleteDevices', interface_id, addresses)
        for address in addresses:
            self.devices.get(interface_id, {}).pop(address, None)

    def isSessionAlive(self, sid):
        return sid in self.sids

    def getCalls(self):
        return self.calls

    def callServer(self, method, args):
        return getattr(connect(self.server), method)(*args)


def main():
    p = argparse.ArgumentParser(description='ReGa stand-in')
    p.add_argument('--port', type=int, default=0)
    p.add_argument('--server', help="URL of the server's ReGa endpoint; register there if given")
    p.add_argument('--interface-id', default='VirtualDevices')
    p.add_argument('--sid', action='append', default=[], help='a live web UI session id')
    a = p.parse_args()

    socket.setdefaulttimeout(30)
    httpd = Server(('127.0.0.1', a.port), Handler, logRequests=False, allow_none=True,
                    encoding=ENCODING)
    httpd.register_instance(Rega(a.sid, a.server))
    url = 'http://127.0.0.1:%d/' % httpd.server_address[1]
    print('ReGa stand-in at', url, flush=True)
    registered = threading.Event()

    def register():
        while True:
            try:
                # the server asks this stand-in for its devices before init returns
                connect(a.server).init(url, a.interface_id)
                registered.set()
                print('registered at', a.server, 'as', a.interface_id, flush=True)
                return
            except OSError:
                time.sleep(0.2)

    if a.server:
        threading.Thread(target=register, daemon=True).start()
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        httpd.serve_forever()
    finally:
        if registered.is_set():
            try:
                connect(a.server).init(url, '')
            except (OSError, xmlrpc.client.Error):
                pass


if __name__ == '__main__':
    main()
