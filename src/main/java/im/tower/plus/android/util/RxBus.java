package im.tower.plus.android.util;

import com.hwangjr.rxbus.Bus;

/**
 * The app's event bus: hands on to the shared hwangjr bus, so subscribers mark their methods with
 * com.hwangjr.rxbus.annotation.Subscribe. Reached as RxBus.getInstance() or RxBus.instance.
 */
public class RxBus {

    public static final RxBus instance = new RxBus();

    public static RxBus getInstance() {
        return instance;
    }

    private RxBus() {
    }

    private Bus bus() {
        return com.hwangjr.rxbus.RxBus.get();
    }

    public void register(Object object) {
        bus().register(object);
    }

    public void unregister(Object object) {
        bus().unregister(object);
    }

    public void post(Object event) {
        bus().post(event);
    }
}
