package com.Allabex.ImportMap;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

import com.Allabex.MapList.MapListFragment;
import com.Allabex.R;
import com.Allabex.Model.ImportJob;
import com.Allabex.Model.Map;
import com.Allabex.TestMaps;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebAddressDownloadTest {

    private FtpServer ftp;
    private HttpsServer https;
    private HttpServer http;
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    @After
    public void tearDown() throws Exception {
        if (ftp != null) {
            ftp.close();
        }
        if (https != null) {
            https.stop(0);
        }
        if (http != null) {
            http.stop(0);
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        TestMaps.reset();
    }

    /** A folder holding `<name>.zip`: the test map's image and its .ref. */
    private static File zippedMap(String name) throws Exception {
        File dir = Files.createTempDirectory("served").toFile();
        File jpg = TestMaps.writeGeoreferencedImage(dir, name, "jpg", TestMaps.WIDTH, TestMaps.HEIGHT,
                TestMaps.WEST, TestMaps.NORTH, TestMaps.EAST, TestMaps.SOUTH);
        File ref = new File(dir, name + ".ref");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(dir, name + ".zip").toPath()))) {
            for (File f : new File[]{jpg, ref}) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        jpg.delete();
        ref.delete();
        return dir;
    }

    /** Types the address into the import screen's web address entry and hands its result to the map list. */
    private static void enterWebAddress(MapListFragment list, String url) {
        ImportMapActivity importScreen = Robolectric.buildActivity(ImportMapActivity.class).setup().get();
        ImportMapFragment entries = (ImportMapFragment) importScreen.getFragmentManager().findFragmentById(R.id.import_map_content);
        Preference web = entries.findPreference("importMapFromWeb");
        web.getOnPreferenceChangeListener().onPreferenceChange(web, url);
        Start.settle();
        assertTrue(importScreen.isFinishing());
        list.onActivityResult(1, Activity.RESULT_OK, shadowOf(importScreen).getResultIntent());
    }

    @Test
    public void mapAtAnFtpAddressIsDownloadedWithItsLoginAndImported() throws Exception {
        MapListFragment list = ImportMapTest.mapList();
        ftp = new FtpServer(zippedMap("Valley"), "walker", "s3cret");
        String url = "ftp://walker:s3cret@127.0.0.1:" + ftp.port() + "/maps/Valley.zip";

        enterWebAddress(list, url);
        TestMaps.runJobs();

        Map map = ImportMapTest.mapFrom(url);
        assertTrue(map.isReadyToView());
        assertTrue(map.hasReferencing());
        assertTrue(ftp.commands.contains("USER walker"));
        assertTrue(ftp.commands.contains("CWD /maps/"));
        assertTrue(ftp.commands.contains("RETR /maps/Valley.zip"));
    }

    @Test
    public void ftpDownloadThatIsRefusedOrFindsNoFileStopsItsJob() throws Exception {
        MapListFragment list = ImportMapTest.mapList();
        ftp = new FtpServer(zippedMap("Valley"), "walker", "s3cret");
        String wrongPassword = "ftp://walker:guess@127.0.0.1:" + ftp.port() + "/maps/Valley.zip";
        String missing = "ftp://walker:s3cret@127.0.0.1:" + ftp.port() + "/maps/Missing.zip";

        enterWebAddress(list, wrongPassword);
        TestMaps.runJobs();
        enterWebAddress(list, missing);
        TestMaps.runJobs();

        for (String url : new String[]{wrongPassword, missing}) {
            Map map = ImportMapTest.mapFrom(url);
            assertEquals(ImportJob.EJobState.eJobStateDownloadStopped, ImportJob.getJobForId(map.mapId).state);
            assertFalse(map.isReadyToView());
        }
        assertFalse(ftp.commands.contains("RETR /maps/Valley.zip"));
    }

    @Test
    public void webAddressMovedToHttpsIsDownloadedOverHttpsAndImported() throws Exception {
        MapListFragment list = ImportMapTest.mapList();
        File served = zippedMap("Secure");
        SSLContext tls = selfSignedTls(Files.createTempDirectory("tls").toFile());
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(new File(served, "Secure.zip").toPath());
            exchange.getResponseHeaders().add("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        https.start();
        // The device trusts the server's certificate, as it would one signed by an authority it knows.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/maps/Secure.zip";
        // The address typed is a plain http one that the site moves to https.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", url);
            exchange.sendResponseHeaders(301, -1);
            exchange.close();
        });
        http.start();

        enterWebAddress(list, "http://127.0.0.1:" + http.getAddress().getPort() + "/maps/Secure.zip");
        // the address's header is checked in the background first
        ImportMapTest.waitFor(() -> ImportMapTest.mapFrom(url) != null);
        TestMaps.runJobs();

        Map map = ImportMapTest.mapFrom(url);
        assertTrue(map.isReadyToView());
        assertTrue(map.hasReferencing());
    }

    /** A key pair and self-signed certificate for 127.0.0.1 made with the JDK's keytool; the context trusts it. */
    private static SSLContext selfSignedTls(File dir) throws Exception {
        File store = new File(dir, "server.p12");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "server",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        assertEquals(new String(p.getInputStream().readAllBytes()), 0, p.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, "changeit".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        return tls;
    }
}
