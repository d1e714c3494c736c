/*
 * Runs Main as a child process in a temporary directory and checks it end to end through its
 * console. The first test starts it without app.properties and expects it to write a template with
 * a comment line above each key, then exit with status 0. The second writes a config and starts
 * the stub server. It then types each answer only after a new menu prompt appears. Finally it
 * splits the collected output on that prompt to check what each answer produced.
 */
package cn.prideria.worm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {
    /**
     * JUnit gives each test a fresh directory, which is the child's working directory, where
     * app.properties is read and written.
     */
    @TempDir
    Path dir;

    @Test
    void firstRunWritesTemplateAndExits() throws Exception {
        Process main = ChildJvm.startMain(dir);
        // Reading to end of stream before waitFor drains the pipe, so the child never blocks on a
        // full output buffer.
        String out = new String(main.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, main.waitFor());
        assertTrue(out.contains("请在目录下出现的 app.properties 文件中填写个人信息."), out);
        assertTrue(out.contains("程序将在 1 秒后退出.") && out.endsWith("程序退出" + System.lineSeparator()), out);

        List<String> lines = Files.readAllLines(dir.resolve("app.properties"), StandardCharsets.UTF_8);
        Map<String, String> comments = Map.of(
                "username=", "# 学号",
                "password=", "# 密码",
                "mode=NORMAL", "# 运行模式， 取值为 NORMAL 或 DEBUG",
                "simulate=true", "# 是否模拟人的操作， 即间隔一定时间提交教学评价表单， 取值为 true 或 false",
                "interval=20", "# 表单提交间隔时间， 单位为秒");
        for (Map.Entry<String, String> e : comments.entrySet()) {
            int i = lines.indexOf(e.getKey());
            // The check is i > 0 rather than i >= 0 because the comment must sit on the line
            // before the key. A key found on the first line has no such line, so it fails.
            assertTrue(i > 0, e.getKey() + " 不在 " + lines);
            assertEquals(e.getValue(), lines.get(i - 1));
        }
    }

    @Test
    void typedCommands() throws Exception {
        Files.write(dir.resolve("app.properties"), List.of("username=201801010101", "password=123456", "mode=DEBUG", "simulate=false", "interval=1"));
        Process stub = ChildJvm.startStub();
        Process main = ChildJvm.startMain(dir);
        // StringBuffer is synchronized, so the reader thread can append while the test thread
        // calls toString.
        StringBuffer out = new StringBuffer();
        // Output is drained on its own thread so prompts can be seen while the child waits for
        // input.
        Thread reader = new Thread(() -> {
            try (Reader in = new InputStreamReader(main.getInputStream(), StandardCharsets.UTF_8)) {
                for (int c = in.read(); c != -1; c = in.read()) {
                    out.append((char) c);
                }
            } catch (IOException ignored) {
            }
        });
        reader.start();
        try (PrintStream in = new PrintStream(main.getOutputStream(), true)) {
            // The answers are: "1" evaluates the first subject, "5" should be rejected as invalid,
            // "0" evaluates all three, and "4" is expected to end the program with no further
            // prompt.
            for (String answer : new String[]{"1", "5", "0", "4"}) {
                // The current piece count is passed so the test waits for one more prompt than it
                // has seen. With no prompt yet, split gives 1 piece and the wait lasts until there
                // are 2.
                awaitPrompt(out, out.toString().split(PROMPT, -1).length);
                in.println(answer);
            }
            // The timed waitFor returns false if the child is still running after 30 seconds. The
            // finally block then kills both processes.
            assertTrue(main.waitFor(30, TimeUnit.SECONDS));
            reader.join();
        } finally {
            main.destroy();
            stub.destroy();
            // Waiting for the stub to exit makes sure its listening socket is closed before
            // another test starts a server.
            stub.waitFor();
        }
        String[] steps = out.toString().split(PROMPT, -1);
        // Five pieces mean four prompts. steps[0] is the output before the first prompt, and each
        // later piece is the output after one answer.
        assertEquals(5, steps.length, out.toString());
        assertTrue(steps[0].contains("Cookie: ASPSESSIONID=") && steps[0].contains("1) ${1801001}[未评] 高等数学"), steps[0]);
        assertTrue(steps[1].contains("评价科目 高等数学 成功") && steps[1].contains("1) ${1801001}[已评] 高等数学"), steps[1]);
        assertTrue(steps[2].startsWith("输入无效. [5]"), steps[2]);
        for (String name : new String[]{"高等数学", "大学英语", "数据结构"}) {
            assertTrue(steps[3].contains("评价科目 " + name + " 成功"), steps[3]);
        }
        assertEquals(0, main.exitValue());
    }

    /**
     * split treats this as a regular expression. It contains no special characters, so it matches
     * literally.
     */
    private static final String PROMPT = "请选择评价科目， 输入对应科目序号：";

    private static void awaitPrompt(StringBuffer out, int count) throws InterruptedException {
        // 300 rounds of 100 ms cap the wait at about 30 seconds. On timeout it returns quietly,
        // and the later piece-count assertion reports the missing prompt.
        for (int i = 0; i < 300 && out.toString().split(PROMPT, -1).length <= count; i++) {
            Thread.sleep(100);
        }
    }
}
