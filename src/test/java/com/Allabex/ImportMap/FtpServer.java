/*
 * Plays the server half of an FTP session on the loopback address, so an FTP client can log in and
 * download files from a local folder. The constructor binds the control socket and starts a daemon
 * thread. That thread accepts one connection at a time and runs session on it until the client
 * quits or disconnects. Each PASV opens a one-connection data socket, which the next LIST or RETR
 * uses and closes, so every transfer needs its own PASV. close ends the accept loop, and the test
 * thread can read the recorded commands at any time.
 */
package com.Allabex.ImportMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for an FTP server: serves the files of one folder on 127.0.0.1 (a free port) to one
 * client at a time, with the commands that commons-net's FTPClient sends for a passive binary
 * download (USER, PASS, TYPE, CWD, SYST, PASV, LIST, RETR, QUIT). Only the user and password given
 * may log in. Every command received is kept in {@link #commands}.
 */
final class FtpServer implements AutoCloseable {
    /**
     * Synchronized because the server thread appends while the test thread reads. A line is added
     * before it is parsed, so rejected and unknown commands are recorded too.
     */
    final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final File folder;
    private final String user;
    private final String password;
    private final ServerSocket control;
    private final Thread thread;

    FtpServer(File folder, String user, String password) throws IOException {
        this.folder = folder;
        this.user = user;
        this.password = password;
        // Port 0 lets the system pick a free port, which port() reads back. The backlog of one
        // matches the single client served at a time.
        control = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(this::serve, "ftp-standin");
        // Daemon, so a server that is never closed does not keep the test JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    int port() {
        return control.getLocalPort();
    }

    private void serve() {
        // Runs session on this same thread, so a second client waits until the first session ends.
        // Closing the control socket makes accept throw; the catch swallows that, and the loop
        // condition then ends the thread.
        while (!control.isClosed()) {
            // The client socket is closed when session returns, whether through QUIT, end of input
            // or an exception.
            try (Socket client = control.accept()) {
                session(client);
            } catch (IOException e) {
                // the client went away, or the server was closed
            }
        }
    }

    private void session(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
        PrintWriter out = new PrintWriter(client.getOutputStream(), true);
        reply(out, "220 ready");
        // Holds the name from the latest USER. A PASS with no USER before it compares the stored
        // user against null and fails.
        String given = null;
        boolean loggedIn = false;
        ServerSocket data = null;
        String line;
        while ((line = in.readLine()) != null) {
            commands.add(line);
            // The verb is matched without regard to case. The argument is everything after the
            // first space, so "RETR My Map.zip" gives "My Map.zip", and a line with no space gets
            // an empty argument.
            String verb = line.split(" ", 2)[0].toUpperCase();
            String arg = line.indexOf(' ') > 0 ? line.substring(line.indexOf(' ') + 1) : "";
            if (verb.equals("USER")) {
                given = arg;
                reply(out, "331 password please");
            } else if (verb.equals("PASS")) {
                loggedIn = user.equals(given) && password.equals(arg);
                reply(out, loggedIn ? "230 logged in" : "530 login incorrect");
            } else if (verb.equals("QUIT")) {
                reply(out, "221 bye");
                return;
            } else if (!loggedIn) {
                reply(out, "530 not logged in");
            } else if (verb.equals("TYPE") || verb.equals("CWD")) {
                reply(out, "200 ok");
            } else if (verb.equals("SYST")) {
                reply(out, "215 UNIX Type: L8");
            } else if (verb.equals("PASV")) {
                data = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                int p = data.getLocalPort();
                // The data port is sent as two bytes, high then low. For example, port 50000
                // becomes 195,80, since 195 * 256 + 80 = 50000.
                reply(out, "227 Entering Passive Mode (127,0,0,1," + (p >> 8) + "," + (p & 255) + ")");
            } else if ((verb.equals("LIST") || verb.equals("RETR")) && data != null) {
                // Only the last name in the argument is kept, so "RETR /maps/Trail.pdf" reads
                // Trail.pdf from the folder. LIST does not use this file and lists the whole
                // folder.
                File file = new File(folder, new File(arg).getName());
                if (verb.equals("RETR") && !file.isFile()) {
                    data.close();
                    reply(out, "550 no such file");
                    continue;
                }
                reply(out, "150 opening data connection");
                // In stream mode the client learns that the data has ended when this socket
                // closes. data is then cleared, so the next transfer needs a fresh PASV.
                try (ServerSocket d = data; Socket s = d.accept(); OutputStream o = s.getOutputStream()) {
                    o.write(verb.equals("RETR") ? Files.readAllBytes(file.toPath()) : listing());
                }
                data = null;
                reply(out, "226 done");
            } else {
                reply(out, "502 not implemented");
            }
        }
    }

    /**
     * Builds one Unix long-listing line per folder entry, sized with File.length. When listFiles
     * returns null, for a missing folder or one that is not a directory, the listing is empty.
     */
    private byte[] listing() {
        StringBuilder b = new StringBuilder();
        File[] files = folder.listFiles();
        for (File f : files != null ? files : new File[0]) {
            b.append("-rw-r--r--   1 ftp ftp ").append(f.length()).append(" Jan 01 2026 ").append(f.getName()).append("\r\n");
        }
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Uses print plus an explicit flush because PrintWriter's autoflush acts only on println,
     * printf and format. println would also end the line with the platform separator instead of
     * CRLF.
     */
    private static void reply(PrintWriter out, String line) {
        out.print(line + "\r\n");
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // Only the control socket is closed here, which ends the accept loop in serve.
        control.close();
    }
}
