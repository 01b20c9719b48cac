package com.dalretia.events;

/**
 * 이벤트를 처리하는 인터페이스
 * */
public interface EventHandler {
    /**
     * Called for every dispatched event, so implementations receive events meant for other
     * handlers too.
     */
    void handleEvent(Event myEvent);
}
