package com.miverel.esafeme.launcher.network;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miverel.login.LoginActivity;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part under Robolectric: starts the WS_OutDoor stand-in (once, on a copy of its data)
 * and runs SOAPHelper for each intent the app started, idling the main looper so that the
 * answers arrive.
 */
public class Host {

    public static Path data;
    private static String server;

    /** "localhost:PORT" of the running stand-in, started on first call. */
    public static synchronized String server() throws IOException, InterruptedException {
        if (server == null) {
            data = Files.createTempDirectory("wsoutdoor");
            Path sample = Paths.get("stubs/server/DATA");
            try (Stream<Path> files = Files.walk(sample)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, data.resolve(sample.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-Djavax.net.ssl.keyStore=stubs/server/localhost.p12", "-Djavax.net.ssl.keyStorePassword=changeit",
                    "stubs/server/WSOutDoorServer.java", String.valueOf(port), data.toString())
                    .redirectErrorStream(true).redirectOutput(new File("target/wsoutdoor.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            for (int i = 0; ; i++) {
                try (Socket ignored = new Socket("localhost", port)) {
                    break;
                } catch (IOException e) {
                    if (i == 300) throw e;
                    Thread.sleep(100);
                }
            }
            server = "localhost:" + port;
        }
        return server;
    }

    /** Types id into the sign-in stand-in that caller started and hands its result back. */
    public static Activity signIn(Activity caller, String id) {
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        Activity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) form.getChildAt(0)).setText(id);
        form.getChildAt(1).performClick();
        shadowOf(caller).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        return login;
    }

    /** Runs the next intent started, SOAPHelper's only; false when none is left. */
    public static boolean runService() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent != null && SOAPHelper.class.getName().equals(intent.getComponent().getClassName())) {
            Robolectric.buildService(SOAPHelper.class, intent).create().get().onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return intent != null;
    }

    /** Runs every SOAPHelper intent started so far, and those their answers start. */
    public static void runServices() {
        while (runService()) {
        }
    }
}
