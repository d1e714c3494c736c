package cn.prideria.worm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {
    @TempDir
    Path dir;

    @Test
    void firstRunWritesTemplateAndExits() throws Exception {
        Process main = ChildJvm.startMain(dir);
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
            assertTrue(i > 0, e.getKey() + " 不在 " + lines);
            assertEquals(e.getValue(), lines.get(i - 1));
        }
    }
}
