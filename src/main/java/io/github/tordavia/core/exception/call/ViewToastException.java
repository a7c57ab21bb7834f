/*
 * Unchecked exception whose message goes straight to RuntimeException, so callers need no throws
 * clause.
 */
package io.github.tordavia.core.exception.call;

/**
 * 提示给用户的异常，消息即提示内容
 */
public class ViewToastException extends RuntimeException {

    public ViewToastException(String message) {
        super(message);
    }

}
