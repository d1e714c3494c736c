/*
 * Starts child JVMs for the tests. One runs Main with a chosen working directory. The other runs
 * stubs/JxxxServer.java as a single-file source program and returns only once the server's first
 * output line says it is listening.
 */
package cn.prideria.worm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * 测试用: 以子进程启动程序本身或教学信息系统的替身服务器 (stubs/JxxxServer.java)
 */
public class ChildJvm {
    /**
     * Uses the launcher of the JVM running the tests, so each child runs on the same Java
     * installation.
     */
    private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    /**
     * 在 dir 目录下启动 cn.prideria.worm.Main, 输出为 UTF-8
     */
    public static Process startMain(Path dir) throws IOException {
        // The child gets the test class path, so it loads the same compiled Main. Stderr is merged
        // into stdout, so callers read everything from getInputStream.
        return new ProcessBuilder(JAVA, "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
    }

    /**
     * 按 README 的命令启动替身服务器, 等它开始监听 8888 端口
     */
    public static Process startStub() throws IOException {
        // No working directory is set, so the relative source path resolves against the test JVM's
        // directory, which must be the project root.
        Process stub = new ProcessBuilder(JAVA, "-Dfile.encoding=UTF-8", "stubs/JxxxServer.java")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8)).readLine();
        // A null line means the server exited before printing anything.
        if (line == null || !line.contains("listening")) {
            stub.destroy();
            throw new IOException("替身服务器启动失败: " + line);
        }
        return stub;
    }
}
