package ru.valvovo.hardware.reader.wisepad;

import static com.bbpos.wisepad.ClassicReader.idle;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.bbpos.stubs.FramedCardReader;
import com.bbpos.wisepad.WisePadController;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.valvovo.hardware.reader.ReaderListener;

/** The host app's handler on a classic link whose newer-protocol reader the controller hands over to the facade. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FramedCardReader.SocketShadow.class)
public class WisePadReaderHandlerHandOverTest {
    @Test
    public void handlerStartsWhenTheHandedOverLinkIsUp() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        ReaderListener listener = (ReaderListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ReaderListener.class },
                (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return method.getReturnType() == int.class ? 0 : null;
                });
        Hashtable<String, String> settings = new Hashtable<>();
        settings.put("D3", "5750");
        FramedCardReader reader = new FramedCardReader(settings);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        reader.attach(socket);
        WisePadReaderHandler handler = new WisePadReaderHandler(RuntimeEnvironment.getApplication(), device.getAddress(), listener);
        WisePadController.getInstance(RuntimeEnvironment.getApplication(), handler).internalFunction1(device, socket);
        for (int i = 0; i < 250 && !calls.contains("onStopInit[true]"); i++) idle();
        for (int i = 0; i < 25; i++) idle(); // no second connected event
        assertEquals("[onConnectionChanged[true], onStartInit, onStopInit[true]]", calls.toString());
        handler.stop();
        reader.detach();
    }
}
