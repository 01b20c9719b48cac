package com.dalretia.stubs;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

import fi.iki.elonen.NanoHTTPD;

/**
 * Starts the stand-ins for the outside servers the app talks to (Prota Space + CAS hosts on 127.0.0.1:443,
 * the Prota device on 127.0.0.1:80 and :20003); see ProtaSpaceStub and ProtaDeviceStub.
 * The stubs directory is the one holding the trust store (-Djavax.net.ssl.trustStore=.../stubs/keystore.jks).
 */
public class Stubs {

    static final String PASSWORD = "prota-stub";
    static final String RUNNING_KEY = "com.dalretia.stubs.running";

    private static ProtaSpaceStub protaSpace;
    private static ProtaDeviceStub device;

    static File stubsDir() {
        return new File(System.getProperty("javax.net.ssl.trustStore", "stubs/keystore.jks")).getAbsoluteFile().getParentFile();
    }

    /** The address the hosts file (-Djdk.net.hosts.file) gives the app's host names: the stand-ins listen there. */
    static String address() {
        try {
            return InetAddress.getByName("spacehub.example").getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts both stand-ins once; they keep running for the JVM's life. Each Robolectric sandbox loads this class
     *  anew: a later sandbox stops the servers an earlier one started (the ports are the same) and starts its own. */
    public static synchronized void startAll() {
        if (protaSpace != null) return;
        try {
            Object running = System.getProperties().get(RUNNING_KEY);
            if (running instanceof Closeable) ((Closeable) running).close();

            File dir = stubsDir();
            KeyStore keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(new File(dir, "keystore.jks"))) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD.toCharArray());

            File data = new File(dir, "data");
            final ProtaSpaceStub space = new ProtaSpaceStub(data, NanoHTTPD.makeSSLSocketFactory(keyStore, kmf), 443);
            final ProtaDeviceStub prota = new ProtaDeviceStub(data, space, 80);
            space.start(0, true);
            prota.start(0, true);
            System.getProperties().put(RUNNING_KEY, new Closeable() {
                @Override
                public void close() {
                    prota.stop();
                    space.stop();
                }
            });
            protaSpace = space;
            device = prota;
        } catch (Exception e) {
            throw new IllegalStateException("Could not start the stub servers", e);
        }
    }

    public static ProtaSpaceStub protaSpace() {
        startAll();
        return protaSpace;
    }

    public static ProtaDeviceStub device() {
        startAll();
        return device;
    }

    /** Reloads the data files (stubs/data) so each test starts from the same data. */
    public static synchronized void resetData() {
        startAll();
        try {
            protaSpace.load();
            device.load();
        } catch (IOException e) {
            throw new IllegalStateException("Could not reload the stub data", e);
        }
    }
}
