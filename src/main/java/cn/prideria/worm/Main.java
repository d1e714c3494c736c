/*
 * Runs the console workflow: it builds default settings, loads app.properties over them (or writes
 * a template and exits), logs in through the TeachingEvaluation singleton, then loops listing
 * subjects fetched from the server and evaluating the chosen one or all of them. The static props
 * map must be filled by initProps before readPropFile runs, because readPropFile copies only keys
 * that already exist in props, and writePropFile writes exactly those keys with their matching
 * comment text. The mode, simulate and interval settings decide the client mode and the pause
 * between fetching and submitting each form.
 */
package cn.prideria.worm;

import cn.prideria.worm.jxxx.JxxxHttpClient;
import cn.prideria.worm.jxxx.Subject;
import cn.prideria.worm.jxxx.TeachingEvaluation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.InputMismatchException;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

@SuppressWarnings({"AlibabaRemoveCommentedCode", "AlibabaUndefineMagicConstant", "Duplicates"})
public class Main {
    public static void main(String[] args) {
        //初始化配置文件
        initProps();//初始化一个配置文件模板
        // initProps must run first: readPropFile walks the keys of props, and writePropFile needs
        // both props and comment.
        readPropFile();//尝试读取配置文件

        int mode = JxxxHttpClient.NORMAL_MODE;
        // Any value other than the exact string DEBUG, including lower-case debug, keeps
        // NORMAL_MODE.
        if ("DEBUG".equals(props.getProperty("mode"))) {
            mode = JxxxHttpClient.DEBUG_MODE;
        }
        // The mode takes effect only on the first call, since the underlying JxxxHttpClient
        // instance is created once and then reused.
        TeachingEvaluation evaluation = TeachingEvaluation.getInstance(mode);

        System.out.print("登录中……");
        if (evaluation.login(props.getProperty("username"), props.getProperty("password"))) {
            // The leading \r returns the cursor to the start of the line, so the result overwrites
            // the progress text on the same console line.
            System.out.println("\r登录成功");
        } else {
            System.out.println("\r登录失败");
            // appExitAfter ends the JVM through System.exit, so a failed login never reaches the
            // subject loop.
            appExitAfter(5);
        }

        long millis = 0;
        // With simulate=true and interval=20 the pause is 20000 ms; any other simulate value
        // leaves it at 0. The product is computed as an int before widening to long.
        if (props.getProperty("simulate").equals("true")) {
            millis = 1000 * Integer.parseInt(props.getProperty("interval"));
        }

        while (true) {
            System.out.print("获取科目中……");
            // Subjects are fetched again on every pass, so their evaluated flags reflect
            // submissions made in earlier passes.
            Subject[] subjects = evaluation.retrieveSubjects();
            if (subjects == null) {
                System.out.println("\r获取科目失败");
                appExitAfter(5);
            }
            System.out.println("\r获取科目成功");

            System.out.println("0) 所有科目");
            for (int i = 1; i <= subjects.length; i++) {
                System.out.println(i + ") " + subjects[i - 1]);
            }
            System.out.print("请选择评价科目， 输入对应科目序号：");
            Scanner sc = new Scanner(System.in);
            int idx;
            try {
                idx = sc.nextInt();
            } catch (InputMismatchException e) {
                // sc.next() consumes the rejected token so it can be shown; without it the same
                // token would stay in the scanner. The loop then restarts with a fresh subject
                // fetch.
                System.out.println("输入无效. [" + sc.next() + "]");
                continue;
            }
            // 0 evaluates every subject in order, including ones already marked evaluated; 1..n
            // picks one subject by its 1-based menu number; n+1 ends the loop and main; anything
            // else is reported and the menu repeats. For example, with 3 subjects, 2 picks
            // subjects[1] and 4 exits.
            if (idx == 0) {
                for (int i = 0; i < subjects.length; i++) {
                    evaluateSubject(evaluation, subjects[i], millis);
                }
            } else if (idx > 0 && idx <= subjects.length) {
                evaluateSubject(evaluation, subjects[idx - 1], millis);
            } else if (idx == subjects.length + 1) {
                break;
            } else {
                System.out.println("输入无效. [" + idx + "]");
            }
        }
    }

    // Fetches the form page, waits millis, submits answers built from that page, then fetches the
    // page again to check what the server stored. A millis of 0 means no wait. An interrupt during
    // the sleep is printed and skips the submit and the check for this subject only.
    private static void evaluateSubject(TeachingEvaluation evaluation, Subject subject, long millis) {
        try {
            String form = evaluation.retrieveEvaluation(subject);
            Thread.sleep(millis);
            evaluation.submitEvaluation(subject, form);
            if (evaluation.verifyEvaluation(subject)) {
                System.out.println("评价科目 " + subject.getName() + " 成功");
            } else {
                System.out.println("评价科目 " + subject.getName() + " 失败");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // A relative path, so it is read from and written to the working directory.
    private static String propFile = "app.properties";
    private static Properties props;
    // Per-key explanation text, written as a # line above each key in the template.
    private static Properties comment;

    // Writes one header line, then a comment line and a key=value line for each key in props.
    // Properties is a hash table, so the key order in the file is not fixed.
    private static void writePropFile() {
        try {
            PrintWriter pw = new PrintWriter(propFile);
            pw.println("# 一般情况下此文件只需要填写学号和密码即可， 其它项不需要修改");
            for (Map.Entry<Object, Object> e : props.entrySet()) {
                pw.print("# ");
                pw.println(comment.get(e.getKey()));
                pw.println(e.getKey() + "=" + e.getValue());
            }
            pw.println();
            pw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Overwrites each default key with the file's value. Keys in the file that are absent from
    // props are ignored. Every default key is checked, so mode, simulate and interval must be
    // present as well as the credentials; a blank or missing one ends the program.
    private static void readPropFile() {
        File file = new File(propFile);
        if (!file.exists()) {
            System.out.println("请在目录下出现的 app.properties 文件中填写个人信息.");
            System.out.println("完成后重新运行程序.");
            writePropFile();
            appExitAfter(5);
        }
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(propFile)) {
            properties.load(in);
            for (Map.Entry<Object, Object> e : props.entrySet()) {
                String k = (String) e.getKey();
                if (!notBlank(properties.getProperty(k))) {
                    System.out.println(k + " 不能为空");
                    appExitAfter(5);
                }
                props.setProperty(k, properties.getProperty(k));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Null, empty and whitespace-only strings count as blank; for example, "  " trims to "" and
    // gives false.
    private static boolean notBlank(String s) {
        if (s == null) {
            return false;
        }
        if (s.trim().equals("")) {
            return false;
        }
        return true;
    }

    // Rewrites one console line each second as a countdown, then exits with status 0 on every path
    // that calls it.
    private static void appExitAfter(int sec) {
        while (sec > 0) {
            System.out.print("\r程序将在 " + sec + " 秒后退出.");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sec--;
        }
        System.out.println("\r程序退出");
        System.exit(0);
    }

    // The empty username and password make a freshly written template fail readPropFile's blank
    // check until the user fills them in.
    private static void initProps() {
        props = new Properties();
        props.put("username", "");
        props.put("password", "");
        props.put("mode", "NORMAL");
        props.put("simulate", "true");
        props.put("interval", "20");
        comment = new Properties();
        comment.put("username", "学号");
        comment.put("password", "密码");
        comment.put("mode", "运行模式， 取值为 NORMAL 或 DEBUG");
        comment.put("simulate", "是否模拟人的操作， 即间隔一定时间提交教学评价表单， 取值为 true 或 false");
        comment.put("interval", "表单提交间隔时间， 单位为秒");
    }
}
