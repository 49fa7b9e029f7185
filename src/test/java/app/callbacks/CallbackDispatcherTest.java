/*
 * Checks that CallbackDispatcher hands credential results to every registered registration
 * listener, including one registered after a listener of another type. A dynamic proxy implements
 * RfInterfaceCallback and records the name of each method called on it in a queue. The test polls
 * that queue with a five-second timeout, so a result delivered on another thread is still seen.
 */
package app.callbacks;

import static org.junit.Assert.assertEquals;

import app.neon.callbacks.BaseCallback;
import app.neon.callbacks.RfInterfaceCallback;

import common.ErrorInfo;
import common.RegistrationResult;
import common.ResponseData;

import error.ErrorDetails;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The dispatcher's registration listeners, which may be of any listener type.
 */
public class CallbackDispatcherTest {

    @Test
    public void registrationListenersBehindOneOfAnotherTypeGetCredentialResults() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        RfInterfaceCallback listener = (RfInterfaceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{RfInterfaceCallback.class}, (proxy, method, args) -> {
                    // equals is answered by identity and not recorded, so an equality check on the
                    // listener never shows up as an event and the proxy equals only itself.
                    if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    }
                    events.add(method.getName());
                    return null;
                });
        CallbackDispatcher dispatcher = new CallbackDispatcher(null);
        // The empty BaseCallback comes first, so the proxy is reached only if the dispatcher goes
        // on past a listener of a different type.
        dispatcher.addRegistrationListener(new BaseCallback() {
        });
        dispatcher.addRegistrationListener(listener);

        dispatcher.notifyCredentialInfo(new ErrorInfo());
        assertEquals("onCredentialInfoFailed", events.poll(5, TimeUnit.SECONDS));
        // A result whose ErrorDetails carries code 0 and "OK" must reach the proxy as
        // onCredentialInfoSuccess, just as the ErrorInfo above must reach it as
        // onCredentialInfoFailed.
        dispatcher.notifyDataExchanged(new ResponseData("credential", true, "https://wallet.example/credential"),
                new RegistrationResult(new ErrorDetails(0, "OK")));
        assertEquals("onCredentialInfoSuccess", events.poll(5, TimeUnit.SECONDS));
    }
}
