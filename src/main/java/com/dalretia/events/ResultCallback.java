package com.dalretia.events;

/**
 * 클래스간의 처리에 대한 결과를 반환할 때 정의
 * */
public interface ResultCallback<T, ET> {
    /**
     * T is the success result type and ET is the error type.
     */
    void success(T result);
    void error(ET error);
}
