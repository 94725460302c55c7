/*
 * Checks that LoggerRegistry returns the same DelegatingLogger for a repeated name, and that the
 * logger forwards calls only once a delegate is set, each one recorded as its method name and
 * first argument.
 */
package org.alvanex.impl;

import org.alvanex.Logger;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class LoggerRegistryTest {

    @Test
    public void namedLoggerForwardsToItsDelegateOnly() {
        LoggerRegistry registry = new LoggerRegistry();
        DelegatingLogger logger = (DelegatingLogger) registry.getLogger("app");
        assertSame(logger, registry.getLogger("app"));

        logger.info("dropped");
        final List<String> calls = new ArrayList<>();
        logger.setDelegate((Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class},
                (proxy, method, args) -> calls.add(method.getName() + ":" + args[0])));
        logger.info("kept");
        logger.debug("details");
        // There are two entries, not three: the info call made before setDelegate was not
        // recorded.
        assertEquals(2, calls.size());
        assertEquals("info:kept", calls.get(0));
        assertEquals("debug:details", calls.get(1));
    }
}
