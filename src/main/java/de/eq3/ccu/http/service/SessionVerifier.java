package de.eq3.ccu.http.service;

import de.eq3.lib.communication.rpc.RpcException;
import de.eq3.lib.communication.rpc.RpcFactory;
import de.eq3.lib.communication.rpc.RpcMethod;
import de.eq3.lib.communication.rpc.RpcType;
import de.eq3.lib.util.Eq3Logger;

/**
 * Fragt ReGa, ob eine Session der WebUI noch lebt. ReGa wird per XML-RPC
 * ({@code isSessionAlive(sid)}) unter der URL aus den Einstellungen gefragt.
 */
public class SessionVerifier {

    private static final Eq3Logger log = new Eq3Logger(SessionVerifier.class);

    private static SessionVerifier instance;

    private ISessionService sessionService;

    /** Die Session-Prüfung, die ReGa anbietet. */
    public interface ISessionService {
        @RpcMethod("isSessionAlive")
        boolean isSessionAlive(String sid);
    }

    private SessionVerifier() {
    }

    public static synchronized SessionVerifier getInstance() {
        if (instance == null) {
            instance = new SessionVerifier();
        }
        return instance;
    }

    /**
     * Setzt die URL, unter der ReGa die Session-Prüfung beantwortet.
     */
    public void setRegaUrl(String regaUrl) {
        this.sessionService = RpcFactory.httpClient(RpcType.XmlRpc, ISessionService.class, regaUrl, "ISO-8859-1");
    }

    public boolean isSessionAlive(String sid) {
        if (sid == null || sid.isEmpty() || sessionService == null) {
            return false;
        }
        try {
            return sessionService.isSessionAlive(sid);
        } catch (RpcException e) {
            log.error("Could not verify session", e);
            return false;
        }
    }
}
