/*
 * Queues events posted on the default EventBus and, once the web container activity, sidebar
 * fragment and NativeAPI singletons all exist, passes each queued event to those three and then
 * the beta mode handler, in that order, before clearing the queue; until then it retries once a
 * second.
 */
package com.dalretia.events;

import android.os.Handler;

import com.dalretia.nativeapi.NativeAPI;
import com.dalretia.sidebar.SidebarFragment;
import com.dalretia.web_controllers.WebContainerControllerActivity;
import com.dalretia.web_controllers.beta_mode.BetaModeHandler;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventDispatcher {
    static EventDispatcher sharedInstance;
    public static EventDispatcher getSharedInstance(){
        if(sharedInstance == null){
            sharedInstance = new EventDispatcher();
        }

        return sharedInstance;
    }

    List<Event> eventQueue = new ArrayList<>();
    Runnable queueRunnable;
    Handler queueHandler;
    BetaModeHandler betaModeHandler;


    public EventDispatcher(){
        EventBus.getDefault().register(this);
        queueRunnable = new Runnable() {
            @Override
            public void run () {
                if (eventQueue.size() > 0) {
                    if (WebContainerControllerActivity.getSharedInstance() == null ||
                            SidebarFragment.getSharedInstance() == null ||
                            NativeAPI.getSharedInstance() == null) {
                        // Every new event also runs this directly, so several delayed retries can
                        // be pending at once; after the first one drains the queue, the rest find
                        // it empty and stop.
                        queueHandler.postDelayed(queueRunnable, 1000);
                    } else {
                        handleEventQueue();
                    }
                }
            }
        };

        // The no-argument Handler binds to the looper of the thread that builds the dispatcher, so
        // the first getSharedInstance call must come from such a thread, and the delayed retries
        // run there.
        queueHandler = new Handler();
        betaModeHandler = BetaModeHandler.getSharedInstance();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceivedEvent(Event event) {
        eventQueue.add(event);
        queueRunnable.run();
    }

    private void handleEventQueue(){
        for(Event event : eventQueue){
            WebContainerControllerActivity.getSharedInstance().handleEvent(event);
            SidebarFragment.getSharedInstance().handleEvent(event);
            NativeAPI.getSharedInstance().handleEvent(event);
            betaModeHandler.handleEvent(event);
        }

        eventQueue.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        EventBus.getDefault().unregister(this);
        queueHandler.removeCallbacks(queueRunnable);
        super.finalize();
    }
}
