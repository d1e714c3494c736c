/*
 * Tests TeachingEvaluation against stubs/JxxxServer.java, started fresh before and stopped after
 * each test, so grades submitted in one test never reach the next. The tests log in with the
 * server's account and check the parsed subject list and failed logins. They also check that
 * verifyEvaluation turns true only after the form retrieved for a subject is submitted back.
 */
package cn.prideria.worm.jxxx;

import cn.prideria.worm.ChildJvm;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 在替身服务器 stubs/JxxxServer.java 上测试, 每个测试启动一个新的替身服务器
 */
class TeachingEvaluationTest {
    private Process stub;
    private final TeachingEvaluation evaluation = TeachingEvaluation.getInstance(JxxxHttpClient.DEBUG_MODE);

    @BeforeEach
    void startStub() throws Exception {
        stub = ChildJvm.startStub();
    }

    @AfterEach
    void stopStub() throws Exception {
        stub.destroy();
        stub.waitFor();
    }

    /**
     * Asserting here stops a test at once if login fails, instead of failing later on a null
     * subject array.
     */
    private Subject[] login() {
        assertTrue(evaluation.login("201801010101", "123456"));
        return evaluation.retrieveSubjects();
    }

    @Test
    void loginListsSubjects() {
        Subject[] subjects = login();
        assertEquals(3, subjects.length);
        assertEquals("1801001", subjects[0].getHbbz());
        assertEquals("高等数学", subjects[0].getName());
        assertEquals("计181-182", subjects[0].getJointClass());
        assertFalse(subjects[0].getEvaluated());
        assertEquals("大学英语", subjects[1].getName());
        // A subject with no joint-class suffix yields an empty string, not null.
        assertEquals("", subjects[1].getJointClass());
        assertFalse(subjects[1].getEvaluated());
        assertEquals("数据结构", subjects[2].getName());
        assertTrue(subjects[2].getEvaluated());
    }

    @Test
    void loginFailsOnWrongPasswordOrNoServer() throws Exception {
        assertFalse(evaluation.login("201801010101", "654321"));
        // After a failed login no subject list can be fetched, and null is returned.
        assertNull(evaluation.retrieveSubjects());
        // Stopping the server mid-test checks that an unreachable server makes login return false
        // rather than throw.
        stopStub();
        assertFalse(evaluation.login("201801010101", "123456"));
    }

    @Test
    void verifyFailsUntilEveryItemIsE() {
        // The server starts this subject with grade A on every item, so it is listed as evaluated.
        // verifyEvaluation still returns false until the form from retrieveEvaluation is submitted
        // unchanged.
        Subject evaluated = login()[2];
        assertFalse(evaluation.verifyEvaluation(evaluated));
        evaluation.submitEvaluation(evaluated, evaluation.retrieveEvaluation(evaluated));
        assertTrue(evaluation.verifyEvaluation(evaluated));
    }
}
