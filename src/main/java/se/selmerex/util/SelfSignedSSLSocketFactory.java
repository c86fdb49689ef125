package se.selmerex.util;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An https socket factory for the legacy Apache client that accepts any server certificate,
 * self-signed ones included.
 */
public class SelfSignedSSLSocketFactory implements LayeredSocketFactory {
    private static SelfSignedSSLSocketFactory instance = null;

    private final SSLContext sslContext;

    private SelfSignedSSLSocketFactory() throws GeneralSecurityException {
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[] { new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
    }

    public static synchronized SelfSignedSSLSocketFactory getSocketFactory() throws GeneralSecurityException {
        if (instance == null) {
            instance = new SelfSignedSSLSocketFactory();
        }
        return instance;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
            HttpParams params) throws IOException {
        Socket socket = sock != null ? sock : createSocket();
        if (localAddress != null || localPort > 0) {
            socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        try {
            socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        } catch (SocketTimeoutException e) {
            throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
        }
        socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        return socket;
    }

    @Override
    public boolean isSecure(Socket sock) {
        return sock instanceof SSLSocket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
