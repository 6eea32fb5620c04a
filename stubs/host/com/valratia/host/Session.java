// The start's session under Robolectric: plays the Dart side and the user's and OS's acts from
// the input, one JSON object a line (README), and prints what comes back. Run by Start. The lines
// that set up the world (node, store, installApp) and waits before the first other line act
// before the main screen starts; a channel line after the service's restart opens it again.
package com.valratia.host;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Session {

    @Test
    public void run() throws Exception {
        String input = System.getProperty("host.input", "-");
        Host host = new Host(System.out::println);
        System.out.println("Android starts App");
        boolean opened = false;
        try (BufferedReader reader = new BufferedReader(input.equals("-")
                ? new InputStreamReader(System.in) : new FileReader(input))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty())
                    continue;
                JSONObject command = new JSONObject(line);
                boolean world = command.has("node") || command.has("store") || command.has("installApp") || command.has("wait");
                if (!world && host.mainScreen == null && (!opened || command.has("method"))) {
                    host.startMainScreen();
                    opened = true;
                }
                if (command.has("method")) {
                    host.call(command.getString("method"), toJava(command.opt("arguments")));
                    host.pump(300);
                } else if (command.has("wait")) {
                    host.pump((int) (command.getDouble("wait") * 1000));
                } else if (command.has("node")) {
                    JSONObject node = command.getJSONObject("node");
                    host.startNode(node.optInt("port"), node.getString("user"), node.getString("password"),
                            node.getString("ip"), node.getString("dns1"), node.getString("dns2"), node.optInt("seconds"));
                } else if (command.has("store")) {
                    JSONObject store = command.getJSONObject("store");
                    JSONArray products = store.optJSONArray("products");
                    for (int i = 0; products != null && i < products.length(); i++) {
                        JSONObject product = products.getJSONObject(i);
                        host.store.sell(product.getString("id"), product.getString("title"), product.getString("price"));
                    }
                    if (store.optInt("update") > 0)
                        host.updates.setUpdateAvailable(store.getInt("update"));
                    host.updateAnswer = store.optString("answer", host.updateAnswer);
                } else if (command.has("installApp")) {
                    host.installApp(command.getString("installApp"));
                } else if (command.has("packet")) {
                    host.injectPacket(Host.unhex(command.getString("packet")));
                    host.pump(300);
                } else {
                    String act = command.optString("act");
                    if (act.equals("notificationDisconnect"))
                        host.pressNotificationDisconnect();
                    else if (act.equals("timeSet"))
                        host.setClock();
                    else if (act.equals("restartService"))
                        host.restartService();
                    else
                        System.out.println("unknown line: " + line);
                    host.pump(300);
                }
            }
        }
        if (!opened)
            host.startMainScreen();
        host.pump(500);
        host.stop();
    }

    /** JSON as Flutter's codec hands it to Java: maps, lists, Integer for whole numbers. */
    static Object toJava(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++)
                list.add(toJava(((JSONArray) value).opt(i)));
            return list;
        }
        if (value instanceof Long && (Long) value == ((Long) value).intValue())
            return ((Long) value).intValue();
        return value == JSONObject.NULL ? null : value;
    }
}
