package co.evtebex.console;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: the phone and the backend stand-in, driven by lines read from standard input.
 * It plays the web page (cordova.exec calls), the user and the device.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    private static final String HELP = "Lines: [\"Service\", \"action\", [args...]] | grant | deny | sensor TYPE v1 [v2 ...]"
            + " | broadcast ACTION [key=int ...] | tap ID [n] | views | pause | resume | destroy"
            + " | server JSON | server close | server heartbeat SECONDS | quit";
    private static final String END = "\u0000end";

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Console.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception e) {
                System.out.println(e);
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        Phone phone = new Phone(System.out::println);
        System.out.println("backend " + phone.backend.url());
        System.out.println(HELP);
        try {
            while (true) {
                try {
                    phone.pump();
                } catch (RuntimeException e) {
                    System.out.println("app error: " + e);
                }
                String line = lines.poll(20, TimeUnit.MILLISECONDS);
                if (line == null || line.trim().isEmpty()) {
                    continue;
                }
                if (line.equals(END) || line.trim().equals("quit")) {
                    break;
                }
                try {
                    run(phone, line.trim());
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
            }
            // Whatever is still under way gets a moment to report.
            phone.await(() -> false, 1000);
        } finally {
            phone.close();
        }
    }

    private static void run(Phone phone, String line) throws Exception {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "grant":
            case "deny":
                phone.answerPermission(words[0].equals("grant"));
                break;
            case "sensor":
                float[] values = new float[words.length - 2];
                for (int i = 0; i < values.length; i++) {
                    values[i] = Float.parseFloat(words[i + 2]);
                }
                phone.sensor(words[1], values);
                break;
            case "broadcast":
                Intent intent = new Intent(words[1]);
                for (int i = 2; i < words.length; i++) {
                    String[] extra = words[i].split("=", 2);
                    intent.putExtra(extra[0], Integer.parseInt(extra[1]));
                }
                phone.broadcast(intent);
                break;
            case "tap":
                if (!phone.tap(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0)) {
                    System.out.println("no such view");
                }
                break;
            case "views":
                System.out.print(phone.views());
                break;
            case "pause":
                phone.controller.pause();
                break;
            case "resume":
                phone.controller.resume();
                break;
            case "destroy":
                phone.controller.pause().stop().destroy();
                break;
            case "server":
                String frame = line.substring(6).trim();
                if (frame.equals("close")) {
                    phone.backend.closeAll();
                } else if (frame.startsWith("heartbeat")) {
                    phone.backend.heartbeatSeconds = Integer.parseInt(frame.substring(9).trim());
                } else {
                    phone.backend.send(frame);
                }
                break;
            default:
                JSONArray call = new JSONArray(line);
                phone.exec(call.getString(0), call.getString(1), call.getJSONArray(2).toString());
                break;
        }
    }
}
