/*
 * Drives the evaluation pages on top of the shared JxxxHttpClient. retrieveSubjects reads the
 * subject list from option elements, and retrieveEvaluation fetches one subject's form page.
 * submitEvaluation echoes that page's hidden fields back with a fixed answer per item, and
 * verifyEvaluation fetches the page again to check the stored choices. Every request posts to the
 * same page, differing by the flag parameter and the body, and carries the cookie stored at login,
 * so login must succeed first.
 */
package cn.prideria.worm.jxxx;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressWarnings({"Duplicates", "AlibabaUndefineMagicConstant", "UnusedDeclaration"})
public class TeachingEvaluation {
    private TeachingEvaluation() {
    }

    // Each getInstance call reassigns httpClient, but the client keeps whatever mode it was first
    // created with.
    private static TeachingEvaluation evaluation;

    public static TeachingEvaluation getInstance() {
        return getInstance(JxxxHttpClient.NORMAL_MODE);
    }

    public static TeachingEvaluation getInstance(int mode) {
        if (evaluation == null) {
            evaluation = new TeachingEvaluation();
        }
        evaluation.httpClient = JxxxHttpClient.getInstance(mode);
        return evaluation;
    }

    private JxxxHttpClient httpClient = null;

    /**
     * login
     *
     * @return 登录成功时返回true， 登录失败时返回false
     */
    public boolean login(String username, String password) {
        return httpClient.login(username, password);
    }

    /**
     * 获取学生的科目
     *
     * @return 如果异常返回null，否则返回科目列表
     */
    public Subject[] retrieveSubjects() {
        // The empty form map makes a POST with a zero-length body. Null is returned only when the
        // client returns null; a page without options gives an empty array.
        Map<String, String> params = new HashMap<>();
        params.put("id", "12");

        String respStr = httpClient.post("/xs/grxx.asp", params, new HashMap<String, String>());
        if (respStr != null) {
            List<Subject> subjects = new ArrayList<>();
            Document document = Jsoup.parse(respStr);
            for (Element elem : document.getElementsByTag("option")) {
                // The option valued all is skipped, so only individual subjects are returned;
                // Main's menu entry 0 covers the all-subjects case.
                if (elem.attr("value").equals("all")) {
                    continue;
                }
                subjects.add(new Subject(elem.attr("value"), elem.text()));
            }
            return subjects.toArray(new Subject[0]);
        }
        return null;
    }

    /**
     * 获取subject的评价表单
     *
     * @param subject the subject to be retrieved
     * @return the page related
     */
    public String retrieveEvaluation(Subject subject) {
        Map<String, String> params = new HashMap<>();
        params.put("id", "12");
        params.put("flag", "1");

        Map<String, String> form = new HashMap<>();
        form.put("kcxuanze", subject.getHbbz());
        // The value is already percent-encoded, because the map-based post sends text without
        // encoding it.
        form.put("submit3", "%C8%B7%B6%A8");

        return httpClient.post("/xs/grxx.asp", params, form);
    }

    /**
     * Evaluate Teaching
     * 提交subject的评价表单
     *
     * @param subject 要评价的科目
     * @param form    from retrieveEvaluation
     * @return 评价成功返回true，失败返回false
     */
    public boolean submitEvaluation(Subject subject, String form) {
        // For each tr.small row, every hidden input is sent back as name=value with the value
        // URL-encoded in GB2312. When all of a row's hidden values are non-empty, the row adds
        // xcj<n>=E; when any value is empty or the text null, it adds an empty jy<n>= instead.
        // Rows without hidden inputs add nothing.
        Document document = Jsoup.parse(form);
        Elements items = document.select("tr.small");
        List<String> formList = new ArrayList<>();
        for (Element item : items) {
            Elements hidden = item.select("input[type=hidden]");

            int itemNo = -1;
            boolean isNull = false;
            for (Element e : hidden) {
                String name = e.attr("name");
                String value = e.attr("value");
                formList.add(name + '=' + URLEncoder.encode(value, Charset.forName("gb2312")));
                if (name.startsWith("fs")) {
                    try {
                        // For example, fs7 gives item 7 and a non-numeric suffix gives -1. When
                        // several fs fields appear in a row, the last one decides.
                        itemNo = Integer.parseInt(name.substring(2));
                    } catch (Exception exp) {
                        itemNo = -1;
                    }
                }
                if (value == null || value.equals("") || value.equals("null")) {
                    isNull = true;
                }
            }

            if (hidden.size() > 0) {
                if (!isNull) {
                    formList.add("xcj" + itemNo + '=' + "E");
                } else {
                    formList.add("jy" + itemNo + '=');
                }
            }
        }

        // The submit pair is added once, after every row's fields.
        formList.add("submit01=%CC%E1%BD%BB");

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < formList.size(); i++) {
            if (i > 0) {
                sb.append('&');
            }
            sb.append(formList.get(i));
        }

        Map<String, String> params = new HashMap<>();
        params.put("id", "12");
        params.put("flag", "2");
        params.put("kc_hbbz", subject.getHbbz());

        // The value returned by post is not inspected, so true means only that no exception
        // reached this method; Main relies on verifyEvaluation for the outcome.
        try {
            httpClient.post("/xs/grxx.asp", params, sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 验证subject的评价结果是否满足
     *
     * @param subject the subject to be checked
     * @return 满足则返回true 否则返回false
     */
    public boolean verifyEvaluation(Subject subject) {
        // Passes only when every checked radio button on the fetched page has the value E, so a
        // page with no checked radios also passes. Any exception while fetching or parsing counts
        // as failure.
        try {
            String respStr = this.retrieveEvaluation(subject);
            Document document = Jsoup.parse(respStr);
            Elements radios = document.select("input[type=radio][checked]");
            for (Element r : radios) {
                if (!"E".equals(r.attr("value"))) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
