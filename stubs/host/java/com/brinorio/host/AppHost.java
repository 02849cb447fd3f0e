package com.brinorio.host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.android.Env;
import com.brinorio.server.StubServer;
import com.google.protobuf.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start command's run of the app (not a test: StartApp runs it): starts the server in stubs/,
 * launches the app's launcher activity and reads the user's commands from standard input.
 */
@RunWith(HostRunner.class)
public class AppHost {
    static final String HELP = "commands: tap <id|text> | type <id|label> <text> | choose <id|label> <entry>"
            + " | pick <yyyy-mm-dd|hh:mm> | back"
            + " | menu [<title|id>] | wait [<seconds>] | scan <text> | link <uri> | gps <lat> <lon> [<accuracy> [<age s>]]"
            + " | photo [<image file>] | gps on|off | storage <MB free> | server down|forget|clock <minutes>"
            + " | outside | screen | notifications | notification <n> | put <type> <field>=<value>... | quit";

    @Test
    public void run() throws Exception {
        String data = System.getProperty("host.data");
        StubServer server = Servers.start(data == null ? null : new File(data));
        Device device = new Device(System.out);
        try {
            System.out.println("app " + device.getContext().getPackageName() + ", server " + server.getBaseUrl());
            if (Boolean.getBoolean("host.enrolled")) {
                Servers.enrol(server, device.getContext());
            }
            // "{server}" in a link or command stands for the server's address, e.g. in an enrolment link
            String link = System.getProperty("host.intent");
            link = link == null ? null : link.replace("{server}", server.getServerUrl());
            device.launch(link == null ? device.launcherIntent() : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            System.out.println(HELP);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim().replace("{server}", server.getServerUrl());
                if (line.isEmpty()) {
                    continue;
                }
                if (line.equals("quit")) {
                    break;
                }
                try {
                    command(device, server, line);
                } catch (AssertionError e) {
                    System.out.println("?? " + e.getMessage().split("\n")[0]);
                }
                if (device.top() == null) {
                    System.out.println("(the app has closed)");
                    break;
                }
            }
        } finally {
            server.stop();
        }
    }

    private static void command(Device device, StubServer server, String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.split("\\s+", 2);
        switch (words[0]) {
            case "tap":
                device.tap(rest);
                break;
            case "type":
                device.type(args[0], args.length > 1 ? args[1] : "");
                break;
            case "choose":
                device.choose(args[0], args.length > 1 ? args[1] : "");
                break;
            case "pick":
                device.pick(rest);
                break;
            case "back":
                device.back();
                break;
            case "menu":
                if (rest.isEmpty()) {
                    Menu menu = device.menu();
                    for (int i = 0; i < menu.size(); i++) {
                        if (menu.getItem(i).isVisible()) {
                            System.out.println("  [" + menu.getItem(i).getTitle() + "]");
                        }
                    }
                } else {
                    device.menu(rest);
                }
                break;
            case "wait":
                device.waitFor(rest.isEmpty() ? 1000 : (long) (Double.parseDouble(rest) * 1000));
                break;
            case "scan":
                Device.Outside scan = device.outside("com.google.zxing.client.android.SCAN");
                if (scan == null) {
                    System.out.println("?? nobody asked for a scan");
                } else {
                    device.answer(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", rest));
                }
                break;
            case "link":
                device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
                break;
            case "gps":
                if (rest.equals("on") || rest.equals("off")) {
                    device.gps(rest.equals("on"));
                    break;
                }
                String[] fix = rest.split("\\s+");
                device.location(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]),
                        fix.length > 2 ? Float.parseFloat(fix[2]) : 10f, fix.length > 3 ? Double.parseDouble(fix[3]) : 0);
                break;
            case "photo":
                if (!rest.isEmpty() && !new File(rest).isFile()) {
                    System.out.println("?? no file " + rest);
                } else {
                    device.photo(rest.isEmpty() ? Device.picture(640, 480) : java.nio.file.Files.readAllBytes(new File(rest).toPath()));
                }
                break;
            case "storage":
                device.storage((long) (Double.parseDouble(rest) * (1 << 20)));
                break;
            case "server":
                // the app's server: stops answering, forgets this device (a wrong key) or sets its clock off
                if (rest.equals("down")) {
                    server.stop();
                } else if (rest.equals("forget")) {
                    server.removeDevice(Env.getSettings(device.getContext()).getEnrollmentId().toString());
                } else {
                    server.setClockOffsetMillis((long) (Double.parseDouble(args[1]) * 60000));
                }
                break;
            case "outside":
                for (Device.Outside request : device.outside) {
                    System.out.println("  " + request);
                }
                break;
            case "notifications":
                for (int i = 0; i < device.notifications().size(); i++) {
                    System.out.println("  " + (i + 1) + ": " + Device.describe(device.notifications().get(i)));
                }
                break;
            case "notification":
                device.tapNotification(Integer.parseInt(rest));
                break;
            case "put":
                // a new object on the server for the device's app: a UUID value ({user} is the device's user) is a belongs-to
                Message.Item.Builder item = Message.Item.newBuilder().setType(args[0])
                        .setId(ByteString.copyFrom(UUID.create().getBytes()));
                Matcher field = Pattern.compile("(\\w+)=(.*?)\\s*(?=\\s\\w+=|$)").matcher(args.length > 1 ? args[1] : "");
                while (field.find()) {
                    String value = field.group(2).replace("{user}", String.valueOf(Env.getUserId(device.getContext())));
                    if (value.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
                        item.addRelationship(Message.Relationship.newBuilder().setName(field.group(1)).setType(args[0])
                                .setLeft(ByteString.copyFrom(UUID.from(value).getBytes())).setRight(item.getId()));
                    } else {
                        item.addAttribute(StubServer.text(field.group(1), value));
                    }
                }
                server.putObject(Env.getSettings(device.getContext()).getAccountId(), item.build());
                break;
            case "screen":
                System.out.println(device.screen());
                break;
            default:
                System.out.println(HELP);
        }
    }
}
