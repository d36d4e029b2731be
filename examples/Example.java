/*
 * Example: runs each job of Client against a print server, such as the stand-in in stubs/.
 * Arguments: host and port (localhost 9011 if none), then optionally a Base64 zlib string to
 * decode.
 */
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.jalmero.spirit.Client;

public class Example {

    /**
     * Builds one label's variables; the server queues each such map as the vars of one label, so
     * one map means one printed label.
     */
    private static Map<String, Object> vars(String name, double price) {
        Map<String, Object> vars = new HashMap<>();
        vars.put("name", name);
        vars.put("price", price);
        return vars;
    }

    private static void show(String what, Client.Result result) {
        System.out.println(what + ": rc=" + result.rc + " cnt=" + result.cnt + " msg=" + result.msg);
    }

    public static void main(String[] args) throws Exception {
        // With no arguments this is localhost:9011, the port the stubs server's main listens on
        // when it is started without one.
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9011;
        Client client = new Client(host, port);

        // size(60, 40) reaches the server as opts.size [60,40], and the ZPL type as opts.type
        // "ZPL", as ClientTest checks on the queued label.
        Client.Options opts = new Client.Options("SN-1", Client.Options.PrinterType.ZPL)
                .size(60, 40).col(2).row(1);
        List<Map<String, Object>> labels = new ArrayList<>();
        labels.add(vars("apple", 1.5));
        labels.add(vars("pear", 2.25));
        // The server queues one label per map in the list, so two maps give cnt=2.
        show("print two labels with Options", client.Print(opts, "price-tag", labels));
        show("print one label to SN-1", client.Print("SN-1", "price-tag", vars("plum", 0.8)));
        // The server checks printer first and template id second, so this answers rc=ERR, cnt=0
        // and a message naming data.tpid, and queues nothing.
        show("print with an empty template id", client.Print("SN-1", "", vars("fig", 3.0)));
        // The server drops SN-1's whole queue, including the three labels queued above.
        show("reset printer SN-1", client.ResetPrinter("SN-1"));
        client.ClearCache();
        System.out.println("clear cache: done");
        // The server keeps one token per serial, so a second registration of VP-1 replaces the
        // token it stores.
        String token = client.RegisterVirtualPrinter(new Client.Options("VP-1", Client.Options.PrinterType.TSPL));
        System.out.println("virtual printer VP-1 token: " + token);
        // The optional third argument is Base64 of zlib data; the inflated bytes are printed as
        // UTF-8 text.
        if (args.length > 2) {
            System.out.println("decoded: " + new String(Client.decode(args[2]), StandardCharsets.UTF_8));
        }
    }
}
