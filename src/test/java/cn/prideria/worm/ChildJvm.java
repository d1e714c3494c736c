package cn.prideria.worm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/**
 * 测试用: 以子进程启动程序本身
 */
public class ChildJvm {
    private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    /**
     * 在 dir 目录下启动 cn.prideria.worm.Main, 输出为 UTF-8
     */
    public static Process startMain(Path dir) throws IOException {
        return new ProcessBuilder(JAVA, "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
    }
}
