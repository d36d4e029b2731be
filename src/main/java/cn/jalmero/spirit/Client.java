/*
 * Talks to a label-printing server over HTTP, posting JSON commands to endpoint paths appended to
 * a base URL and turning the JSON replies into Result objects, tokens or exceptions. Options
 * gathers print parameters into a map that data() hands to the Print overloads. Every Print
 * overload ends in Print(Map, String, List), which serializes through cmd_encode and posts to
 * /print. Each request builds its own HttpClient and closes it when the call ends, so calls share
 * no connection state. The static decode helper stands apart, turning Base64 text into
 * zlib-inflated bytes.
 */
package cn.jalmero.spirit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 精灵服务器客户端
 */
public class Client {
    /**
     * Filled by both constructors as scheme, host and port with no trailing slash; each request
     * method appends its own path such as /print.
     */
    private String BASE_URL = "";

    /**
     * rc is the server's result code and msg its optional message. Both keep "ERR" and "not
     * connect" when a 200 reply carries no entity. Only Print fills cnt, so ResetPrinter results
     * leave it at 0.
     */
    public class Result {
        public String rc;
        public int cnt;
        public String msg;
    }

    /**
     * Unchecked, so callers of RegisterVirtualPrinter are not forced to catch it. As a non-static
     * inner class it needs an enclosing Client, which is why it is only thrown from inside Client
     * methods.
     */
    public class RegisterErrorException extends RuntimeException {
        public RegisterErrorException(String errorMessage) {
            super(errorMessage);
        }
    }

    public static class Options {
        public static final int KeepSize = 0;
        public static final int FitPaper = 1;
        public static final int FitPaperRate = 2;
        public static final int Composite = 3;
        // 0: fast, low quality  1: low speed, hight quality
        public static final int QtyFast = 0;
        public static final int QtyHight = 1;

        /**
         * quality() sends these as 0, 1 and 2. The int constant QtyHight is 1, so Qty.Hight and
         * QtyHight do not put the same number on the wire.
         */
        public enum Qty {
            Fast,
            Middle,
            Hight;
        }

        public enum PrinterType {
            ZPL, CPCL, TSPL, ESCPOS
        }

        /**
         * Keys are sent as JSON field names exactly as given. A later put with the same key
         * replaces the earlier value, and "flush" starts as true in both constructors.
         */
        private Map<String, Object> opts;

        /**
         * Only this constructor sets "type". The other one sends no printer type at all.
         */
        public Options(String printerSn, PrinterType type) {
            opts = new HashMap<>();
            opts.put("printer", printerSn);
            opts.put("type", type);
            opts.put("flush", true);
        }

        public Options(String printerSn) {
            opts = new HashMap<>();
            opts.put("printer", printerSn);
            opts.put("flush", true);
        }

        public Options row(int row) {
            this.opts.put("row", row);
            return this;
        }

        public Options col(int col) {
            this.opts.put("col", col);
            return this;
        }

        public Options fill(int fill) {
            this.opts.put("fill", fill);
            return this;
        }

        public Options size(int size) {
            this.opts.put("size", size);
            return this;
        }

        /**
         * Uses the same "size" key as the single-int overload, so whichever call comes last wins;
         * size(40, 30) stores a two-element array where size(40) stores a plain number.
         */
        public Options size(int width, int height) {
            int[] size = {width, height};
            this.opts.put("size", size);
            return this;
        }

        public Options gap(int gapX, int gapY) {
            this.opts.put("gapX", gapX);
            this.opts.put("gapY", gapY);
            return this;
        }

        /**
         * Sets both axes to one value, so gap(3) gives gapX=3 and gapY=3. Calling gapX or gapY
         * afterwards overrides just that axis.
         */
        public Options gap(int gap) {
            this.opts.put("gapX", gap);
            this.opts.put("gapY", gap);
            return this;
        }

        public Options gapX(int gapX) {
            this.opts.put("gapX", gapX);
            return this;
        }

        public Options gapY(int gapY) {
            this.opts.put("gapY", gapY);
            return this;
        }

        public Options flush(Boolean flush) {
            this.opts.put("flush", flush);
            return this;
        }

        /**
         * An enum value outside the three cases would put nothing, leaving any earlier "quality"
         * entry in place.
         */
        public Options quality(Qty qty) {
            switch (qty) {
                case Fast:
                    opts.put("quality", 0);
                    break;
                case Middle:
                    opts.put("quality", 1);
                    break;
                case Hight:
                    opts.put("quality", 2);
                    break;
            }
            return this;
        }

        /**
         * Covers keys that have no dedicated setter and overwrites any existing entry, including
         * those set by the named setters.
         */
        public Options add(String key, Object value) {
            this.opts.put(key, value);
            return this;
        }

        /**
         * Returns the live map rather than a copy, so changes made through it, or reusing one
         * Options across calls, affect every later request built from it.
         */
        protected Map data() {
            return this.opts;
        }
    }

    public Client(String host, int port) {
        BASE_URL = "http://" + host + ":" + port;
    }

    public Client(String host) {
        // Falls back to port 9011 when only a host is given.
        BASE_URL = "http://" + host + ":" + 9011;
    }

    /**
     * Produces {"cmd":"PrintLabel","data":{"tpid":..,"vars":[..]},"opts":{..}}. The overloads that
     * take a single map pass it as a one-element vars list.
     */
    private String cmd_encode(Map<String, Object> opts, String tpid, List vars) {
        JSONObject cmd = new JSONObject();
        cmd.put("cmd", "PrintLabel");
        JSONObject data = new JSONObject();
        data.put("tpid", tpid);
        data.put("vars", new JSONArray(vars));
        cmd.put("data", data);
        cmd.put("opts", opts);
        return cmd.toString();
    }

    /**
     * The timeouts are 500 ms to connect, 5 s between socket reads and 1 s to lease a connection.
     * A timeout surfaces as an IOException from execute.
     */
    private CloseableHttpClient getHttpClient() {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(500)
                .setSocketTimeout(5000)
                .setConnectionRequestTimeout(1000).build();
        return HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
    }

    /**
     * 打印函数
     *
     * @param opts 打印参数项
     * @param tpid 打印模板
     * @param vars 模板变量
     * @throws IOException
     */
    public Result Print(Map<String, Object> opts, String tpid, List vars) throws IOException {
        String urlPath = BASE_URL + "/print";
        // These defaults are returned unchanged when the server answers 200 with no body.
        Result result = new Result();
        result.rc = "ERR";
        result.msg = "not connect";
        try (CloseableHttpClient httpClient = getHttpClient()) {
            HttpPost request = new HttpPost(urlPath);
            request.setHeader("Content-Type", "application/json");
            request.setEntity(new StringEntity(cmd_encode(opts, tpid, vars), StandardCharsets.UTF_8));
            try (CloseableHttpResponse resp = httpClient.execute(request)) {
                // Only 200 is accepted here, so a 204 reply raises the IOException carrying the
                // reason phrase.
                if (resp.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = resp.getEntity();
                    if (entity != null) {
                        String rspText = EntityUtils.toString(entity);
                        JSONObject root = new JSONObject(rspText);
                        // getString and getInt throw org.json's unchecked JSONException when rc or
                        // cnt is missing; msg alone is optional and becomes "" when absent.
                        result.rc = root.getString("rc");
                        result.cnt = root.getInt("cnt");
                        if (root.has("msg")) {
                            result.msg = root.getString("msg");
                        } else {
                            result.msg = "";
                        }
                    }
                } else {
                    throw new IOException("http error: " + resp.getStatusLine().getReasonPhrase());
                }
            }
        }
        return result;
    }

    /**
     * 打印函数
     *
     * @param printer 打印设备序列号
     * @param tpid    打印模板
     * @param vars    模板变量
     * @throws IOException
     */
    public Result Print(String printer, String tpid, List vars) throws IOException {
        // Supplies a one-column, one-row layout with flush on and no printer type.
        HashMap<String, Object> opts = new HashMap<>();
        opts.put("printer", printer);
        opts.put("col", 1);
        opts.put("row", 1);
        opts.put("flush", true);
        return Print(opts, tpid, vars);
    }

    /**
     * 打印函数
     *
     * @param printer 打印设备序列号
     * @param tpid    打印模板
     * @param vars    模板变量
     * @throws IOException
     */
    public Result Print(String printer, String tpid, Map<String, Object> vars) throws IOException {
        // Wraps the single variable map as a one-element list and then routes through the
        // String-printer overload, which adds the default layout options.
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        list.add(vars);
        return Print(printer, tpid, list);
    }

    /**
     * 打印函数
     *
     * @param opts    打印参数项
     * @param tpid    打印模板
     * @param vars    模板变量
     * @throws IOException
     */
    public Result Print(Map<String, Object> opts, String tpid, Map<String, Object> vars) throws IOException {
        // Same wrapping as the String-printer form, but the caller's options map is sent as given,
        // without the col/row/flush defaults.
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        list.add(vars);
        return Print(opts, tpid, list);
    }

    /**
     * 打印函数
     *
     * @param opts 打印参数模板
     * @param tpid 打印模板
     * @param vars 变量
     * @throws IOException
     */
    public Result Print(Options opts, String tpid, Map<String, Object> vars) throws IOException {
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        list.add(vars);
        return Print(opts.data(), tpid, list);
    }

    /**
     * 打印函数
     *
     * @param opts 打印参数模板
     * @param tpid 打印模板
     * @param vars 变量
     * @throws IOException
     */
    public Result Print(Options opts, String tpid, List vars) throws IOException {
        return Print(opts.data(), tpid, vars);
    }

    /**
     * 重置打印设备（打印队列）
     *
     * @param printer 打印设备序列号
     * @throws IOException
     */
    public Result ResetPrinter(String printer) throws IOException {
        // Follows the Print flow, but the body is only {"printer": serial} and cnt is never read
        // from the reply.
        String urlPath = BASE_URL + "/reset-printer";
        Result result = new Result();
        result.rc = "ERR";
        result.msg = "not connect";
        try (CloseableHttpClient httpClient = getHttpClient()) {
            HttpPost request = new HttpPost(urlPath);
            request.setHeader("Content-Type", "application/json");
            JSONObject cmd = new JSONObject();
            cmd.put("printer", printer);
            request.setEntity(new StringEntity(cmd.toString(), StandardCharsets.UTF_8));
            try (CloseableHttpResponse resp = httpClient.execute(request)) {
                if (resp.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = resp.getEntity();
                    if (entity != null) {
                        String rspText = EntityUtils.toString(entity);
                        JSONObject root = new JSONObject(rspText);
                        result.rc = root.getString("rc");
                        if (root.has("msg")) {
                            result.msg = root.getString("msg");
                        } else {
                            result.msg = "";
                        }
                    }
                } else {
                    throw new IOException("http error: " + resp.getStatusLine().getReasonPhrase());
                }
            }
        }
        return result;
    }

    /**
     * 清除服务器及打印设备的模板缓存
     *
     * @throws IOException
     */
    public void ClearCache() throws IOException {
        String urlPath = BASE_URL + "/clear-cache";
        try (CloseableHttpClient httpClient = getHttpClient()) {
            // Sends a GET with no body, and both 200 and 204 count as success. The response body
            // is ignored.
            HttpGet request = new HttpGet(urlPath);
            request.setHeader("Content-Type", "application/json");
            try (CloseableHttpResponse resp = httpClient.execute(request)) {
                int resCod = resp.getStatusLine().getStatusCode();
                if (resCod != 200 && resCod != 204) {
                    throw new IOException("clear cache error");
                }
            }
        }
    }

    /**
     * 创建虚拟设备，并获取虚拟打印机的token
     *
     * @param options 虚拟打印机参数项
     * @return 虚拟打印机的token
     * @throws IOException
     */
    public String RegisterVirtualPrinter(Options options) throws IOException {
        String urlPath = BASE_URL + "/register-printer";
        String token = "";
        // The whole options map, including printer, flush and any type, becomes the request body.
        JSONObject cmd = new JSONObject(options.data());

        try (CloseableHttpClient httpClient = getHttpClient()) {
            HttpPost request = new HttpPost(urlPath);
            request.setHeader("Content-Type", "application/json");
            request.setEntity(new StringEntity(cmd.toString(), StandardCharsets.UTF_8));
            try (CloseableHttpResponse resp = httpClient.execute(request)) {
                int resCod = resp.getStatusLine().getStatusCode();
                // 204 is accepted, but such a reply normally has no entity, so token stays empty
                // and the check after the request block throws.
                if (resCod != 200 && resCod != 204) {
                    throw new IOException("register printer error");
                }
                HttpEntity entity = resp.getEntity();
                if (entity != null) {
                    String rspText = EntityUtils.toString(entity);
                    JSONObject root = new JSONObject(rspText);
                    // Any rc other than "OK" becomes a RegisterErrorException carrying the
                    // server's msg when present. A missing rc or token throws JSONException
                    // instead.
                    if (root.getString("rc").equals("OK")) {
                        token = root.getString("token");
                    } else {
                        String msg = "";
                        if (root.has("msg")) {
                            msg = root.getString("msg");
                        }
                        throw new RegisterErrorException("error register: " + msg);
                    }

                }
            }
        }
        // Catches both a reply with no entity and a server that returned an empty token string.
        if (token.equals("")) {
            throw new RegisterErrorException("error register: printer token is empty!");
        }
        return token;
    }


    /**
     * @param encode base64编码后的字符串
     * @return 返回zlib解压后的数据
     */
    public static byte[] decode(String encode) throws DataFormatException, UnsupportedEncodingException {
        // Decode the Base64-encoded string
        byte[] decodedData = Base64.getDecoder().decode(encode);

        // Inflate the decoded data using zlib
        if (decodedData.length == 0) {
            // Returns before an Inflater is created, so empty input needs no native resources.
            // Malformed Base64 has already thrown IllegalArgumentException from the decoder.
            return new byte[0];
        }
        // The input length is only a starting capacity; the stream grows as inflated output
        // exceeds it.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(decodedData.length);
        Inflater inflater = new Inflater();
        inflater.setInput(decodedData);

        // The output is inflated in 1024-byte chunks, so 3000 inflated bytes take three passes of
        // 1024, 1024 and 952.
        byte[] buffer = new byte[1024];
        try {
            while (!inflater.finished()) {
                // Throws DataFormatException on data that is not a valid zlib stream. It
                // propagates to the caller after the finally block ends the inflater.
                int count = inflater.inflate(buffer);
                // Truncated input: no more data can be produced
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                outputStream.write(buffer, 0, count);
            }
        } finally {
            // Releases the inflater's native memory, also when inflate throws. Nothing can reuse
            // the instance after this.
            inflater.end();
        }

        // For truncated input this returns whatever was inflated before input ran out, without
        // signalling that the stream was incomplete.
        return outputStream.toByteArray();
    }
}
