/*
 * Builds the SSH endpoints the SFTP tests connect to, all bound to the loopback address. keyFile
 * lazily generates one passphrase-encrypted RSA key per JVM and keeps its public half in a static
 * field, which the public-key authenticator in sftpServer compares against, so sftpServer calls
 * keyFile before it builds the server. Both sshd builders start from server(), which fixes the
 * host, a port the OS picks and a generated host key; the caller gets the started server back and
 * must stop it. ConnectProxy accepts on its own daemon thread and gives each client a pair of
 * copying threads that move bytes both ways until one side closes.
 */
package de.bririvan.com_manager;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.DefaultKeyboardInteractiveAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.forward.TcpForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * SSH hosts on this machine for the SFTP tests: an in-process MINA sshd SFTP server (password, public key and
 * keyboard-interactive login), a second sshd that only forwards TCP (the jump host), and an HTTP CONNECT proxy.
 */
public final class SshTestServers {

    public static final String USER = "carrier";
    public static final String PASSWORD = "s3cret";
    /** Logs in only by keyboard-interactive (answering the prompt with PASSWORD); password login is refused. */
    public static final String KBI_USER = "kbi";
    public static final String PASSPHRASE = "key phrase";

    /**
     * keyFile and publicKey are set together under the class lock, and publicKey stays null until
     * keyFile() has run once.
     */
    private static Path keyFile;
    private static PublicKey publicKey;

    private SshTestServers() {
    }

    /**
     * An RSA key pair made for this run: the private key file, encrypted with PASSPHRASE, in the working
     * directory; the SFTP server accepts its public key for USER.
     */
    public static synchronized Path keyFile() throws Exception {
        // Check-then-create inside the synchronized method: the first call writes keys/id_rsa, and
        // every later call returns the same path without generating again.
        if (keyFile == null) {
            KeyPair kp = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
            Path f = Path.of("keys", "id_rsa").toAbsolutePath();
            Files.createDirectories(f.getParent());
            kp.writePrivateKey(f.toString(), PASSPHRASE.getBytes(StandardCharsets.UTF_8));
            // The SSH wire-format blob is parsed into a java.security.PublicKey so that
            // KeyUtils.compareKeys can match it against the key a client offers.
            publicKey = new ByteArrayBuffer(kp.getPublicKeyBlob()).getRawPublicKey();
            keyFile = f;
        }
        return keyFile;
    }

    /** The SFTP server, its root folder being root. */
    public static SshServer sftpServer(Path root) throws Exception {
        // Called only for its side effect: without it publicKey could still be null and every
        // public-key login would be refused.
        keyFile();
        Files.createDirectories(root);
        SshServer s = server();
        // The password check accepts only USER, so KBI_USER can get in only through the
        // keyboard-interactive authenticator below.
        s.setPasswordAuthenticator((user, pwd, session) -> USER.equals(user) && PASSWORD.equals(pwd));
        s.setPublickeyAuthenticator((user, key, session) -> USER.equals(user) && KeyUtils.compareKeys(publicKey, key));
        s.setKeyboardInteractiveAuthenticator(new DefaultKeyboardInteractiveAuthenticator() {
            @Override
            public boolean authenticate(ServerSession session, String user, List<String> answers) {
                // The answers must be exactly one entry equal to PASSWORD; an empty list or a
                // second answer fails the login.
                return KBI_USER.equals(user) && answers.equals(List.of(PASSWORD));
            }
        });
        s.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Every SFTP session is rooted at root, so the path "/" a client sees maps to that folder.
        s.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
        s.start();
        return s;
    }

    /** The jump host: password login for USER, local port forwards allowed and counted in forwards. */
    public static SshServer jumpServer(AtomicInteger forwards) throws Exception {
        SshServer s = server();
        s.setPasswordAuthenticator((user, pwd, session) -> USER.equals(user) && PASSWORD.equals(pwd));
        // canConnect is asked once per forwarding request, so forwards counts how many tunnels
        // went through the jump host; it allows every type and every target.
        s.setForwardingFilter(new AcceptAllForwardingFilter() {
            @Override
            public boolean canConnect(TcpForwardingFilter.Type type, SshdSocketAddress address, org.apache.sshd.common.session.Session session) {
                forwards.incrementAndGet();
                return true;
            }
        });
        s.start();
        return s;
    }

    private static SshServer server() {
        SshServer s = SshServer.setUpDefaultServer();
        s.setHost("127.0.0.1");
        // Port 0 makes the OS choose a free port at start(), so tests read the actual port from
        // the started server.
        s.setPort(0);
        // Generates a host key instead of loading a fixed one.
        s.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        return s;
    }

    /** A plain HTTP CONNECT proxy on 127.0.0.1; tunnels counts the connections it opened. */
    public static final class ConnectProxy implements AutoCloseable {
        public final AtomicInteger tunnels = new AtomicInteger();
        private final ServerSocket server;

        public ConnectProxy() throws IOException {
            // Backlog of 50, and bound to loopback only, so only this machine can reach the proxy.
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            daemon(() -> {
                // The loop ends when close() closes the socket: accept() then throws an
                // IOException, which daemon() drops, and the accept thread exits.
                while (!server.isClosed()) {
                    Socket client = server.accept();
                    daemon(() -> tunnel(client));
                }
            });
        }

        public int port() {
            return server.getLocalPort();
        }

        private void tunnel(Socket client) throws IOException {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            // Reads one byte at a time up to the blank line that ends the headers, so no byte of
            // the tunnelled stream is consumed early; if the stream ends first, the client is
            // closed and nothing is counted.
            while (!head.toString().endsWith("\r\n\r\n")) {
                int c = in.read();
                if (c < 0) {
                    client.close();
                    return;
                }
                head.append((char) c);
            }
            String[] target = head.toString().split(" ")[1].split(":");
            Socket remote = new Socket(target[0], Integer.parseInt(target[1]));
            // Counted only after the remote connect has succeeded; a failed connect throws before
            // this line.
            tunnels.incrementAndGet();
            client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // The client-to-remote copy runs on a second thread and reads from the same stream the
            // headers came from, while this thread copies remote to client.
            daemon(() -> pump(in, remote.getOutputStream(), remote, client));
            pump(remote.getInputStream(), client.getOutputStream(), remote, client);
        }

        /**
         * Whichever direction ends first closes both sockets, which makes the other copy fail its
         * read and end as well.
         */
        private static void pump(InputStream in, OutputStream out, Socket a, Socket b) throws IOException {
            try {
                in.transferTo(out);
            } finally {
                a.close();
                b.close();
            }
        }

        @Override
        public void close() throws IOException {
            server.close();
        }

        private interface IoTask {
            void run() throws IOException;
        }

        /**
         * Daemon threads never keep the JVM alive for an open tunnel; an IOException is how a
         * closed socket ends a task, so it is dropped.
         */
        private static void daemon(IoTask task) {
            Thread t = new Thread(() -> {
                try {
                    task.run();
                } catch (IOException e) {
                    // connection ended
                }
            }, "connect-proxy");
            t.setDaemon(true);
            t.start();
        }
    }
}
