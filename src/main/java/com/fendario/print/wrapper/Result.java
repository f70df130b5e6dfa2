/*
 * Carries the outcome of a print call: one of OK, ERR or CANCEL, a message, the call's TimeStamp
 * and, from one ERR factory, a Throwable. Constructors and factories have package access, so
 * Results are made inside this package; callers read them through ok, error and cancel or hand
 * them to a Callback.
 */
package com.fendario.print.wrapper;

public class Result {
    public static final int OK = 0;
    public static final int ERR = 1;
    public static final int CANCEL = 2;
    int error;
    String msg;
    TimeStamp timeStamp;
    Throwable throwable;

    /**
     * Leaves throwable null, so getThrowable returns null except for Results from ERR with a
     * Throwable.
     */
    Result(int error, String msg, TimeStamp timeStamp) {
        this.error = error;
        this.timeStamp = timeStamp;
        this.msg = msg;
    }
    Result(Throwable throwable,int error, String msg, TimeStamp timeStamp) {
        this.error = error;
        this.timeStamp = timeStamp;
        this.msg = msg;
        this.throwable = throwable;
    }

    static Result OK(TimeStamp timeStamp) {
        return new Result(OK, "", timeStamp);
    }

    static Result OK(String msg, TimeStamp timeStamp) {
        return new Result(OK, msg, timeStamp);
    }

    static Result ERR(String msg, TimeStamp timeStamp) {
        return new Result(ERR, msg, timeStamp);
    }

    static Result ERR(Throwable throwable,String msg, TimeStamp timeStamp) {
        return new Result(throwable,ERR, msg, timeStamp);
    }

    static Result CANCEL(String msg, TimeStamp timeStamp) {
        return new Result(CANCEL, msg, timeStamp);
    }

    public String getMessage() {
        return msg;
    }

    public TimeStamp getTimeStamp() {
        return timeStamp;
    }

    /**
     * Calls the callback at once, on the calling thread, with this Result.
     */
    public void result(Callback callback) {
        callback.result(this);
    }

    public boolean ok() {
        return error == OK;
    }

    public boolean error(){
        return error == ERR;
    }

    public Throwable getThrowable(){ return throwable;}

    public boolean cancel() {
        return error == CANCEL;
    }

    public interface Callback {
        void result(Result result);
    }
}
