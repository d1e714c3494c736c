/*
 * 教学信息系统 http://jxxx.ncut.edu.cn 的替身服务器 (a stand-in for the teaching information server).
 * 真实服务器在这里无法访问; 程序通过 JVM 的 HTTP 代理设置连到这里, 请求以代理形式到达
 * (POST http://jxxx.ncut.edu.cn/login.asp HTTP/1.1).
 * 只回答 JxxxHttpClient 和 TeachingEvaluation 用到的页面, 会话和评价结果保存在内存中, 每次启动从下面的数据重新开始.
 *
 * 启动: java -Dfile.encoding=UTF-8 stubs/JxxxServer.java [port]   (监听 127.0.0.1, 默认端口 8888)
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class JxxxServer {
    // 学生账号
    static final String USERNAME = "201801010101";
    static final String PASSWORD = "123456";
    // 学生的科目: hbbz, 名称, 合班标志
    static final String[][] SUBJECTS = {
            {"1801001", "高等数学", "计181-182"},
            {"1801002", "大学英语", ""},
            {"1801003", "数据结构", ""},
    };
    // 已经评价过的科目和它保存的等级
    static final String EVALUATED_HBBZ = "1801003";
    static final String EVALUATED_GRADE = "A";
    // 评价表的项目, 每项权重 fsN; 最后一行是建议
    static final String[] ITEMS = {"教学态度认真，备课充分", "讲课条理清楚，重点突出", "注重启发，调动学生积极性", "按时上下课，答疑辅导及时", "总体评价"};
    static final String WEIGHT = "20";

    static final String COOKIE = "ASPSESSIONID";
    static final Charset GB2312 = Charset.forName("gb2312");

    // 已登录的会话
    static final Set<String> sessions = new HashSet<>();
    // hbbz -> 项目序号 -> 等级
    static final Map<String, Map<Integer, String>> grades = new HashMap<>();
    // 当前请求的 Accept-Encoding 含 gzip 时, 像服务器一样压缩回答
    static boolean gzip;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
        for (String[] subject : SUBJECTS) {
            grades.put(subject[0], new HashMap<>());
        }
        for (int i = 1; i <= ITEMS.length; i++) {
            grades.get(EVALUATED_HBBZ).put(i, EVALUATED_GRADE);
        }
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("JxxxServer listening on 127.0.0.1:" + port);
            while (true) {
                // Connections are served one at a time, with one request each, and every response
                // says Connection: close, so there is no keep-alive as an HTTP/1.1 server usually
                // allows.
                try (Socket socket = server.accept()) {
                    handle(socket.getInputStream(), socket.getOutputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 自己解析 HTTP: JDK 的 HttpServer 会把 Set-Cookie 写成 Set-cookie, 而 JxxxHttpClient 只认 Set-Cookie
    static void handle(InputStream stream, OutputStream out) throws IOException {
        InputStream in = new BufferedInputStream(stream);
        String target = readLine(in).split(" ")[1];
        String cookie = "";
        int length = 0;
        gzip = false;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            String name = colon < 0 ? line : line.substring(0, colon).trim();
            if (name.equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(line.substring(colon + 1).trim());
            } else if (name.equalsIgnoreCase("Cookie") && colon >= 0) {
                cookie = line.substring(colon + 1);
            } else if (name.equalsIgnoreCase("Accept-Encoding") && line.contains("gzip")) {
                gzip = true;
            }
        }
        // Only a Content-Length body is read. A chunked body, which HTTP/1.1 requires servers to
        // accept, is read here as empty.
        Map<String, String> form = parse(new String(in.readNBytes(length), GB2312));

        // 代理形式的请求目标: http://jxxx.ncut.edu.cn/path?query
        if (target.startsWith("http://")) {
            int slash = target.indexOf('/', "http://".length());
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = parse(q < 0 ? "" : target.substring(q + 1));

        if (path.equals("/login.asp")) {
            if (USERNAME.equals(form.get("uid")) && PASSWORD.equals(form.get("passwd"))) {
                String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                sessions.add(id);
                respond(out, 200, "Set-Cookie: " + COOKIE + "=" + id + "; path=/\r\n", page("登录成功", USERNAME + " 同学，欢迎使用教学信息系统"));
            } else {
                respond(out, 200, "", page("登录", "<form method=\"post\" action=\"login.asp\">学号 <input name=\"uid\"> 密码 <input type=\"password\" name=\"passwd\"><input type=\"image\" name=\"Submit\"></form>"));
            }
        } else if (!path.equals("/xs/grxx.asp") || !"12".equals(query.get("id"))) {
            respond(out, 404, "", page("404", "页面不存在"));
        } else if (!sessions.contains(sessionOf(cookie))) {
            respond(out, 403, "", page("403", "请先登录"));
        } else if (query.get("flag") == null) {
            respond(out, 200, "", page("教学评价", subjectList()));
        } else if (query.get("flag").equals("1") && grades.containsKey(form.get("kcxuanze"))) {
            respond(out, 200, "", page("教学评价", evaluationForm(form.get("kcxuanze"))));
        } else if (query.get("flag").equals("2") && grades.containsKey(query.get("kc_hbbz"))) {
            Map<Integer, String> stored = grades.get(query.get("kc_hbbz"));
            for (int i = 1; i <= ITEMS.length; i++) {
                String grade = form.get("xcj" + i);
                if (grade != null && grade.matches("[A-E]")) {
                    stored.put(i, grade);
                }
            }
            respond(out, 200, "", page("教学评价", "提交成功"));
        } else {
            respond(out, 404, "", page("404", "没有这个科目"));
        }
    }

    static String subjectList() {
        StringBuilder sb = new StringBuilder("<form method=\"post\" action=\"grxx.asp?id=12&flag=1\"><select name=\"kcxuanze\"><option value=\"all\">所有科目</option>");
        for (String[] subject : SUBJECTS) {
            boolean evaluated = grades.get(subject[0]).size() == ITEMS.length;
            sb.append("<option value=\"").append(subject[0]).append("\">")
                    .append(evaluated ? "[已评]" : "[未评]").append(subject[1])
                    .append(subject[2].isEmpty() ? "" : "__" + subject[2]).append("</option>");
        }
        return sb.append("</select><input type=\"submit\" name=\"submit3\" value=\"确定\"></form>").toString();
    }

    static String evaluationForm(String hbbz) {
        Map<Integer, String> stored = grades.get(hbbz);
        StringBuilder sb = new StringBuilder("<form method=\"post\" action=\"grxx.asp?id=12&flag=2&kc_hbbz=" + hbbz + "\"><table>");
        for (int i = 1; i <= ITEMS.length; i++) {
            sb.append("<tr class=\"small\"><td>").append(i).append("</td><td>").append(ITEMS[i - 1])
                    .append("</td><td><input type=\"hidden\" name=\"fs").append(i).append("\" value=\"").append(WEIGHT).append("\">");
            for (char grade = 'A'; grade <= 'E'; grade++) {
                sb.append("<input type=\"radio\" name=\"xcj").append(i).append("\" value=\"").append(grade).append('"')
                        .append(String.valueOf(grade).equals(stored.get(i)) ? " checked" : "").append('>').append(grade);
            }
            sb.append("</td></tr>");
        }
        int jy = ITEMS.length + 1;
        sb.append("<tr class=\"small\"><td>").append(jy).append("</td><td>意见和建议</td><td><input type=\"hidden\" name=\"fs").append(jy)
                .append("\" value=\"\"><textarea name=\"jy").append(jy).append("\"></textarea></td></tr>");
        return sb.append("</table><input type=\"submit\" name=\"submit01\" value=\"提交\"></form>").toString();
    }

    static String sessionOf(String cookie) {
        for (String part : cookie.split(";")) {
            if (part.trim().startsWith(COOKIE + "=")) {
                return part.trim().substring(COOKIE.length() + 1);
            }
        }
        return null;
    }

    static Map<String, String> parse(String data) {
        Map<String, String> map = new HashMap<>();
        for (String pair : data.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), GB2312), URLDecoder.decode(pair.substring(eq + 1), GB2312));
            }
        }
        return map;
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b == -1) {
                throw new IOException("connection closed");
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1).trim();
    }

    static String page(String title, String body) {
        return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\"><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    static void respond(OutputStream out, int status, String headers, String html) throws IOException {
        byte[] body = html.getBytes(GB2312);
        if (gzip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(zipped)) {
                zip.write(body);
            }
            body = zipped.toByteArray();
            headers += "Content-Encoding: gzip\r\n";
        }
        String reason = status == 200 ? "OK" : status == 403 ? "Forbidden" : "Not Found";
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: text/html; charset=gb2312\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n" + headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
