/*
 * An embedded NanoHTTPD server that maps each request path to a read or a BLE action, and adds a
 * CORS header open to any origin on every answer. Values come in through setValue and are read by
 * /value. JSON strings come in through pushData, and /data returns and empties one type's queue.
 * Unknown paths give 404, and any exception in a handler gives 500 with its message.
 */
package com.cyvilor.localservice;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class WebServer extends NanoHTTPD {

    LocalService context;
    /**
     * Volatile, so a request thread reads the latest value written without taking the lock.
     */
    private volatile String value = "";
    // JSON objects pushed under each type ("ble", "p2p"), kept until they are read
    private final HashMap<String, List<String>> pushed = new HashMap<>();

    public boolean bleScanning = false;

    public WebServer(LocalService context, int port) {
        super(port);
        this.context = context;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public synchronized void pushData(String data, String type) {
        pushed.computeIfAbsent(type, k -> new ArrayList<>()).add(data);
    }

    /**
     * Removing the list hands over each object once: with two queued, '[a,b]' is returned, then
     * '[]' on the next call. An unknown or missing type also gives '[]'.
     */
    private synchronized String takeData(String type) {
        List<String> list = pushed.remove(type);
        return "[" + (list == null ? "" : String.join(",", list)) + "]";
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> p = session.getParms();
        Response response;
        try {
            BleService ble = context.getBle();
            String body = "ok";
            switch (session.getUri()) {
                case "/value":
                    body = value;
                    break;
                case "/data":
                    body = takeData(p.get("type"));
                    break;
                case "/scan":
                    bleScanning = Boolean.parseBoolean(p.get("enabled"));
                    break;
                case "/mac":
                    ble.setMacAddress(p.get("mac"));
                    break;
                case "/command":
                    ble.sendCommand(p.get("command"));
                    break;
                case "/info":
                    body = new JSONObject(ble.collectInfo()).toString();
                    break;
                case "/restart":
                    ble.restart();
                    break;
                case "/rssi":
                    ble.checkRssi();
                    break;
                case "/serial":
                    ble.setSerial(Boolean.parseBoolean(p.get("enabled")));
                    break;
                default:
                    body = null;
            }
            // body stays "ok" for actions that have no answer, such as /scan; only the default
            // branch sets it to null.
            response = body == null ? newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found") : newFixedLengthResponse(body);
        } catch (Exception e) {
            response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
        response.addHeader("Access-Control-Allow-Origin", "*");
        return response;
    }
}
