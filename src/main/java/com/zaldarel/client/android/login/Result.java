package com.zaldarel.client.android.login;

/**
 * A generic class that holds a result success w/ data or an error exception.
 */
public class Result<T> {
    // hide the private constructor to limit subclass types (Success, Failure)
    private Result() {
    }

    @Override
    public String toString() {
        // Falls through to an empty string only for a subclass other than Success or Failure,
        // which the private constructor rules out outside this file.
        if (this instanceof Result.Success) {
            Result.Success success = (Result.Success) this;
            // Throws NullPointerException when the data is null.
            return "Success[data=" + success.getData().toString() + "]";
        } else if (this instanceof Result.Failure) {
            Result.Failure failure = (Result.Failure) this;
            // Throws NullPointerException when the exception is null.
            return "Error[exception=" + failure.getException().toString() + "]";
        }
        return "";
    }

    // Success sub-class
    public final static class Success<T> extends Result {
        private T data;

        public Success(T data) {
            this.data = data;
        }

        public T getData() {
            return this.data;
        }
    }

    // Failure sub-class
    public final static class Failure extends Result {
        private Exception exception;

        public Failure(Exception exception) {
            this.exception = exception;
        }

        public Exception getException() {
            return this.exception;
        }
    }
}
