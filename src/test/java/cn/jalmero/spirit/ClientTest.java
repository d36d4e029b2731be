/*
 * Runs each Client job over HTTP against a PrintServer built on port 0 before every test and
 * stopped after it, so each test starts with empty queues, cache and tokens. Assertions read the
 * server's public queues, cache and tokens maps to check what the client actually sent, not only
 * the Result it got back. Refused input is checked either through the server's rc ERR answer or
 * through an exception the client throws.
 */
package cn.jalmero.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.PrintServer;

/**
 * Client's jobs against the stand-in print server, started here on a free port.
 */
public class ClientTest {
    private PrintServer server;
    private Client client;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, and server.port() reads back the real one, so
        // the client can only be built after the server.
        server = new PrintServer(0);
        client = new Client("localhost", server.port());
    }

    @After
    public void stop() {
        // Stopping with no delay frees the port before the next test's server is created.
        server.stop();
    }

    private static Map<String, Object> vars(String name) {
        Map<String, Object> vars = new HashMap<>();
        vars.put("name", name);
        return vars;
    }

    @Test
    public void printWithOptionsQueuesEveryLabel() throws IOException {
        Client.Options opts = new Client.Options("SN-1", Client.Options.PrinterType.ZPL).size(60, 40).col(2).row(1);
        List<Map<String, Object>> labels = new ArrayList<>();
        labels.add(vars("apple"));
        labels.add(vars("pear"));
        // Each map in the list becomes one queue entry carrying the same tpid and opts, so two
        // maps give cnt 2.
        Client.Result result = client.Print(opts, "tpl-1", labels);
        assertEquals("OK", result.rc);
        assertEquals(2, result.cnt);
        // The server's OK answer carries no msg field, and the test expects the client to report
        // that as an empty string.
        assertEquals("", result.msg);
        List<JSONObject> queue = server.queues.get("SN-1");
        assertEquals(2, queue.size());
        // Entries are queued in list order, so index 1 holds the second map, pear.
        assertEquals("pear", queue.get(1).getJSONObject("vars").getString("name"));
        JSONObject sent = queue.get(0).getJSONObject("opts");
        assertEquals("[60,40]", sent.getJSONArray("size").toString());
        assertEquals("ZPL", sent.getString("type"));
        // Every successful print adds its template id to the server cache.
        assertTrue(server.cache.contains("tpl-1"));
    }

    @Test
    public void printToSerialSendsItsDefaults() throws IOException {
        // Printing by serial alone must still send col 1, row 1 and flush true, which the test
        // reads back from the queued opts.
        Client.Result result = client.Print("SN-2", "tpl-2", vars("plum"));
        assertEquals("OK", result.rc);
        assertEquals(1, result.cnt);
        JSONObject sent = server.queues.get("SN-2").get(0).getJSONObject("opts");
        assertEquals(1, sent.getInt("col"));
        assertEquals(1, sent.getInt("row"));
        assertTrue(sent.getBoolean("flush"));
    }

    @Test
    public void printWithEmptyTemplateGivesServerError() throws IOException {
        // With SN-1 present the printer check passes, so the server fails on the empty tpid,
        // answers cnt 0 and creates no queue.
        Client.Result result = client.Print("SN-1", "", vars("fig"));
        assertEquals("ERR", result.rc);
        assertEquals(0, result.cnt);
        assertTrue(result.msg.contains("tpid"));
        assertFalse(server.queues.containsKey("SN-1"));
    }

    @Test
    public void resetPrinterEmptiesItsQueue() throws IOException {
        client.Print("SN-1", "tpl-1", vars("apple"));
        assertEquals("OK", client.ResetPrinter("SN-1").rc);
        // resetPrinter removes the serial's key rather than emptying the list, so containsKey is
        // false.
        assertFalse(server.queues.containsKey("SN-1"));
    }

    @Test
    public void clearCacheEmptiesTemplateCache() throws IOException {
        client.Print("SN-1", "tpl-1", vars("apple"));
        client.ClearCache();
        assertTrue(server.cache.isEmpty());
    }

    @Test
    public void registerVirtualPrinterGivesItsToken() throws IOException {
        String token = client.RegisterVirtualPrinter(new Client.Options("VP-1", Client.Options.PrinterType.TSPL));
        assertFalse(token.isEmpty());
        // The server stores the generated token under the serial, and the client must hand back
        // that same string.
        assertEquals(server.tokens.get("VP-1"), token);
    }

    @Test(expected = Client.RegisterErrorException.class)
    public void registerWithEmptyPrinterIsRefused() throws IOException {
        // An empty serial gives the server's ERR answer with no token, which the test expects the
        // client to raise as RegisterErrorException.
        client.RegisterVirtualPrinter(new Client.Options(""));
    }

    @Test(expected = IOException.class)
    public void nothingListeningGivesIOException() throws IOException {
        // Once the server is stopped nothing listens on the port, and the failed connection must
        // surface as IOException.
        server.stop();
        client.Print("SN-1", "tpl-1", vars("apple"));
    }
}
