package game.engine.script.runtime;

/**
 * The game side of the script runner: what each op, condition and expression code does.
 * ScriptVm implements it; ScriptRunner only reads the scripts and calls these three methods.
 * During each call the runner's getArg/getText return the arguments of the op (or the operands
 * of the expression) being handled.
 */
public interface ScriptHost {

    /** Value of expression code {@code code}; its operands are getArg(0..). */
    int evaluate(int code);

    /** Polled once a frame while op {@code op} is blocked; true when it has finished. */
    boolean checkCondition(int op);

    /** Runs op {@code op}; true = done, false = blocked until checkCondition(op) passes. */
    boolean executeOp(int op);
}
