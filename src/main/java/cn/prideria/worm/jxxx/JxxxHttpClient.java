/*
 * Wraps HttpURLConnection to talk to one fixed host, keeping a single process-wide instance that
 * carries session state from request to request. Every request goes through connectionTo, which
 * adds the shared headers, the stored cookie and a Referer equal to the previous request's URL,
 * then records the new URL. Response bodies are decoded as GB2312, and their Set-Cookie headers
 * replace the stored cookie. login posts the credential form and judges success by whether the
 * reply still contains a password field. DEBUG_MODE routes HTTP and HTTPS through a local proxy
 * via JVM-wide system properties and prints the cookie after login.
 */
package cn.prideria.worm.jxxx;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jsoup.Jsoup;

public class JxxxHttpClient {
    public static final int NORMAL_MODE = 0;
    public static final int DEBUG_MODE = 1;

    /**
     * Holds only NORMAL_MODE or DEBUG_MODE; any other constructor argument falls back to
     * NORMAL_MODE.
     */
    private int mode;
    private static JxxxHttpClient client;

    private JxxxHttpClient() {
        this(NORMAL_MODE);
    }

    private JxxxHttpClient(int mode) {
        switch (mode) {
            case NORMAL_MODE:
            case DEBUG_MODE:
                this.mode = mode;
                break;
            default:
                this.mode = NORMAL_MODE;
        }
        // init reads mode, so mode must be assigned before this call.
        init();
    }

    public static JxxxHttpClient getInstance() {
        return getInstance(NORMAL_MODE);
    }

    /**
     * Creates the instance lazily; a later call with a different mode returns the existing client
     * unchanged.
     */
    public static JxxxHttpClient getInstance(int mode) {
        if (client == null) {
            client = new JxxxHttpClient(mode);
        }
        return client;
    }

    private final String jxxxUrl = "http://jxxx.ncut.edu.cn";

    /**
     * login
     *
     * @return 登录成功时返回true， 登录失败时返回false
     */
    public boolean login(String username, String password) {
        Random random = new Random();
        // Random offsets in 4..39 and 4..19 fill the Submit.x and Submit.y fields that a browser
        // sends when an image button is clicked.
        int clickPositionX = random.nextInt(36) + 4;
        int clickPositionY = random.nextInt(16) + 4;
        List<String> form = new ArrayList<>();
        form.add("category=xs");
        form.add("uid=" + username);
        // Only the password is URL-encoded, using GB2312; the username goes into the body as
        // given.
        form.add("passwd=" + URLEncoder.encode(password, Charset.forName("gb2312")));
        form.add("Submit.x=" + clickPositionX);
        form.add("Submit.y=" + clickPositionY);
        try {
            // Null params give a URL with no query string. Success means a reply arrived and it
            // has no input named passwd, so an unchanged login page counts as failure.
            String respStr = this.post("/login.asp", null, form);

            if (mode == DEBUG_MODE) {
                System.out.println("Cookie: " + this.cookie);
            }

            // 没有回答或回答的仍是登录表单即登录失败
            return respStr != null && Jsoup.parse(respStr).select("input[name=passwd]").isEmpty();
        } catch (Exception e) {
            // Any exception, including one from parsing the reply, counts as a failed login.
            return false;
        }
    }

    /**
     * login on Debug mode
     *
     * @param cookie 服务器颁发的cookie
     * @return 调试模式下直接使用此 cookie 并返回 true， 否则返回 false
     */
    public boolean login(String cookie) {
        // Outside DEBUG_MODE the argument is ignored and the stored cookie stays unchanged.
        if (mode == DEBUG_MODE) {
            this.cookie = cookie;
            return true;
        }
        return false;
    }

    /**
     * Returns the decoded body, or null when an IOException is thrown and printed. Cookies are
     * updated only after the body was read, because filterResponseHeader runs after readInput.
     */
    public String get(String url, Map<String, String> params) {
        String respStr = null;
        try {
            HttpURLConnection connection = connectionTo(this.concatUrl(url, params));
            connection.setRequestMethod("GET");

            connection.setDoOutput(false);
            connection.setDoInput(true);

            respStr = readInput(connection.getInputStream());
            filterResponseHeader(connection.getHeaderFields());

        } catch (IOException e) {
            e.printStackTrace();
        }

        return respStr;
    }

    /**
     * Joins already-encoded pairs with & in list order; for example, [a=1, b=2] gives a=1&b=2. A
     * null or empty list gives an empty body.
     */
    public String post(String url, Map<String, String> params, List<String> form) {
        StringBuilder sb = new StringBuilder();
        if (form != null) {
            int x = 0;
            for (String str : form) {
                if (x > 0) {
                    sb.append('&');
                }
                sb.append(str);
                x++;
            }
        }

        return post(url, params, sb.toString());
    }

    /**
     * Joins key=value pairs without URL-encoding, so callers pass already-encoded text. Pair order
     * follows the map's iteration order.
     */
    public String post(String url, Map<String, String> params, Map<String, String> form) {
        StringBuilder sb = new StringBuilder();
        if (form != null) {
            int x = 0;
            for (Map.Entry<String, String> e : form.entrySet()) {
                if (x > 0) {
                    sb.append('&');
                }
                sb.append(e.getKey()).append('=').append(e.getValue());
                x++;
            }
        }

        return post(url, params, sb.toString());
    }

    /**
     * The body is read only for status 200; any other status returns null. Set-Cookie headers are
     * applied after the try block whatever the status.
     */
    public String post(String url, Map<String, String> params, String body) {
        HttpURLConnection connection = null;
        String respStr = null;
        try {
            connection = connectionTo(this.concatUrl(url, params));
            connection.setRequestMethod("POST");

            connection.setDoOutput(true);
            connection.setDoInput(true);

            if (body != null) {
                // Fixed-length mode must be set before getOutputStream. It uses the byte count
                // rather than the char count, since a GB2312 character can take two bytes.
                byte[] bytes = body.getBytes(Charset.forName("gb2312"));
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.getOutputStream().write(bytes);
            } else {
                connection.setFixedLengthStreamingMode(0);
            }

            if (connection.getResponseCode() == 200) {
                respStr = readInput(connection.getInputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        filterResponseHeader(connection.getHeaderFields());
        return respStr;
    }

    /**
     * Prefixes the fixed base URL and appends params as an unencoded query string; for example,
     * /x.asp with {id=12} gives base/x.asp?id=12.
     */
    private String concatUrl(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder().append(jxxxUrl).append(url);
        if (params != null) {
            int x = 0;
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (x == 0) {
                    sb.append('?');
                } else {
                    sb.append('&');
                }
                x++;
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return sb.toString();
    }

    /**
     * Null until a response sets it; afterwards it holds the full Set-Cookie value list joined
     * with semicolons.
     */
    private String cookie = null;
    /**
     * Starts at the base URL and then always holds the URL of the latest connection, which becomes
     * the Referer of the next one.
     */
    private String currentUrl;
    private Map<String, String> commonHeaders;

    private HttpURLConnection connectionTo(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, String> e : commonHeaders.entrySet()) {
            connection.addRequestProperty(e.getKey(), e.getValue());
        }
        connection.addRequestProperty("Cookie", cookie);
        connection.addRequestProperty("Referer", currentUrl);

        // Updated only after the Referer header is added, so that header names the previous page
        // rather than the one being requested.
        currentUrl = url;//update current url
        return connection;
    }

    /**
     * Acts only on Set-Cookie. The null-key check skips the entry that HttpURLConnection uses for
     * the status line.
     */
    private void filterResponseHeader(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header != null && header.getKey() != null) {
                try {
                    //noinspection Duplicates
                    switch (header.getKey()) {
                        case "Set-Cookie":
                            setCookie(header.getValue());
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces the stored cookie rather than merging into it. Raw values, including attributes,
     * are joined with ';'; for example, [A=1; path=/, B=2] becomes A=1; path=/;B=2.
     */
    private void setCookie(List<String> cookies) {
        StringBuilder sb = new StringBuilder();
        int x = 0;
        for (String str : cookies) {
            if (x > 0) {
                sb.append(';');
            }
            sb.append(str);
            x++;
        }
        this.cookie = sb.toString();
    }

    /**
     * Reads to end of stream in 1024-byte chunks and copies only the filled part of each. It then
     * concatenates all chunks into one array of the total size before decoding as GB2312. An empty
     * stream gives an empty string.
     */
    private String readInput(InputStream inputStream) throws IOException {
        byte[] bytes = new byte[1024];
        List<byte[]> list = new ArrayList<>();
        int read = 0;
        int tot = 0;
        while (true) {
            read = inputStream.read(bytes);
            if (read == -1) {
                break;
            }
            byte[] tb = new byte[read];
            for (int i = 0; i < read; i++) {
                tb[i] = bytes[i];
            }
            list.add(tb);
            tot += read;
        }

        byte[] body = new byte[tot];
        int idx = 0;
        for (byte[] bs : list) {
            for (byte b : bs) {
                body[idx++] = b;
            }
        }
        return new String(body, Charset.forName("gb2312"));
    }

    /**
     * Proxy properties are set only in DEBUG_MODE. Being system properties, they affect every
     * later HTTP connection in the JVM.
     */
    private void init() {
        switch (mode) {
            case DEBUG_MODE:
                useFiddlerProxy();
                break;
        }

        initCommonHeaders();
    }

    private void useFiddlerProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8888");
        System.setProperty("https.proxyPort", "8888");
    }

    private void initCommonHeaders() {
        // The Referer of the very first request is the base URL.
        currentUrl = jxxxUrl;
        commonHeaders = new HashMap<>();
        commonHeaders.put("Accept", "image/gif, image/jpeg, image/pjpeg, application/x-ms-application, application/xaml+xml, application/x-ms-xbap, */*");
        commonHeaders.put("Accept-Language", "Accept-Language");
        commonHeaders.put("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 10.0; WOW64; Trident/7.0; Touch; .NET4.0C; .NET4.0E; .NET CLR 2.0.50727; .NET CLR 3.0.30729; .NET CLR 3.5.30729; Tablet PC 2.0)");
        commonHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        // identity asks for an uncompressed reply, since readInput decodes the raw bytes without
        // decompressing them.
        commonHeaders.put("Accept-Encoding", "identity");
        commonHeaders.put("Host", "jxxx.ncut.edu.cn");
    }
}
