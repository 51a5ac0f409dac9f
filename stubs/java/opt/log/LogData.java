package opt.log;

/**
 * Stand-in for the maker's network library (opt.*), which is not served: one log record as
 * OmLogger hands it to its output methods.
 */
public class LogData {
    public Object tag;
    public String threadName;
    public String str;
    public Throwable ex;

    LogData(Object tag, String str, Throwable ex) {
        this.tag = tag;
        this.threadName = "[" + Thread.currentThread().getName() + "] ";
        this.str = str;
        this.ex = ex;
    }
}
