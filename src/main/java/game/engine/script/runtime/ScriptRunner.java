package game.engine.script.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the game's scripts and steps the current one a little every frame; what each op does is
 * up to the ScriptHost (ScriptVm).
 *
 * Data file: script {@code name} is the resource {@code dir + name + ext} (ScriptVm uses
 * "/script/" and ".str"), UTF-8 text, one script per file:
 * <pre>
 * # comment to the end of the line; blank lines are ignored
 * op arg0 arg1 ...          one op per line, separated by spaces or tabs
 *   int  : decimal, may be negative          getArg(i) = the value
 *   text : "..." (\n line break, \" and \\)  getText(i) = its chars as short[]
 *   expr : (code operand ...), nestable      getArg(i) = host.evaluate(code) with the operands
 *                                            as the arguments
 * </pre>
 * Any int is read as an op; the host decides which ops exist. getArg of a text argument is 0 and
 * getText of a non-text argument is null. Expressions are evaluated once, when their op starts,
 * with their operands as the current arguments.
 */
public class ScriptRunner {

    /** Most ops run in one frame: a script that never blocks cannot stall the game. */
    private static final int OPS_PER_FRAME = 64;

    private ScriptHost host;
    private boolean trace;
    private int opCapacity;
    private int argCapacity;
    private String dir = "";
    private String ext = "";
    /** Parsed scripts by name: Object[] { int[] ops, Object[][] args }. */
    private Hashtable cache;

    /**
     * This is used only by the trace output.
     */
    private String currentName;
    private int[] ops;
    private Object[][] args;
    /**
     * This is the current op's index. While waiting it stays on the blocked op.
     */
    private int pc;
    private boolean waiting;

    /** Arguments of the op or expression the host is handling. */
    private int[] frameArgs = new int[0];
    private short[][] frameTexts = new short[0][];

    // parser state
    private String src;
    private int pos;
    private int line;

    /**
     * @param trace      prints each op as it runs
     * @param scripts    initial size of the script cache
     * @param opCount    initial size of a script's op list while it is read
     * @param argCount   initial size of an op's argument list while it is read
     */
    public ScriptRunner(ScriptHost host, boolean trace, int scripts, int opCount, int argCount) {
        this.host = host;
        this.trace = trace;
        this.cache = new Hashtable(scripts);
        this.opCapacity = opCount;
        this.argCapacity = argCount;
    }

    /** Where scripts are found: script n is the resource dir + n + ext. No I/O. */
    public void load(String dir, String ext) {
        this.dir = dir;
        this.ext = ext;
    }

    /** Reads and caches script {@code name}; with start it also becomes the current script. */
    public void load(String name, boolean start) throws IOException {
        // The script is parsed and cached even when start is false. A read or parse error throws
        // before anything else changes.
        Object[] script = fetch(name);
        if (start) {
            begin(name, script);
        }
    }

    /**
     * Makes script {@code name} current from its first op, replacing any running script. The first
     * op runs on the next update(). A script that cannot be read is reported, and the current one
     * goes on.
     */
    public void run(String name) {
        try {
            // fetch runs before begin, so a failed read leaves the running script exactly as it
            // was.
            begin(name, fetch(name));
        } catch (IOException ex) {
            System.out.println("script " + name + ": " + ex.getMessage());
        }
    }

    /** The per-frame step of the current script. */
    public void update() {
        if (ops == null) {
            return;
        }
        // This keeps the array so the loop can see whether executeOp called stop() (ops becomes
        // null) or run() (ops becomes another array).
        int[] script = ops;
        if (waiting) {
            // checkCondition sees the blocked op's arguments, because the frame still holds what
            // resolve set when the op started.
            if (!host.checkCondition(ops[pc])) {
                return;
            }
            waiting = false;
            // Once unblocked, the ops after it run in the same frame.
            pc++;
        }
        for (int n = 0; n < OPS_PER_FRAME && pc < ops.length; n++) {
            int op = ops[pc];
            resolve(args[pc]);
            if (trace) {
                System.out.println("script " + currentName + " " + pc + ": " + op);
            }
            boolean done = host.executeOp(op);
            if (ops != script) {
                // the op stopped this script or started another one
                return;
            }
            // pc stays on the blocked op so checkCondition is polled with its code.
            if (!done) {
                waiting = true;
                return;
            }
            pc++;
        }
        // If the loop stopped at OPS_PER_FRAME, the rest runs next frame; the script ends only
        // once pc passes the last op.
        if (pc >= ops.length) {
            stop();
        }
    }

    /** Ends the current script; the cache is kept. */
    public void stop() {
        currentName = null;
        ops = null;
        args = null;
        pc = 0;
        waiting = false;
        // This gives a fresh empty frame, so getArg returns 0 and getText returns null once
        // nothing is running.
        frameArgs = new int[0];
        frameTexts = new short[0][];
    }

    /** Ends the current script and forgets every loaded one. */
    public void clear() {
        stop();
        cache.clear();
    }

    /** clear(), then lets go of the host. */
    public void close() {
        clear();
        host = null;
    }

    /** Argument i of the current op (or operand i of the expression being evaluated); 0 if none. */
    public int getArg(int i) {
        if (i < 0 || i >= frameArgs.length) {
            return 0;
        }
        return frameArgs[i];
    }

    /** Argument i as text, one char per element; null when argument i is not text. */
    public short[] getText(int i) {
        if (i < 0 || i >= frameTexts.length) {
            return null;
        }
        return frameTexts[i];
    }

    /** Skips the op after the current one. */
    public void advance() {
        // This only moves pc. If pc goes past the last op, update ends the script at the end of
        // the loop.
        pc++;
    }

    private void begin(String name, Object[] script) {
        // stop() first, so pc, waiting and the frame of the previous script do not carry over.
        stop();
        currentName = name;
        ops = (int[]) script[0];
        args = (Object[][]) script[1];
    }

    /** Resolves the arguments into the current frame, evaluating expressions innermost first. */
    private void resolve(Object[] list) {
        // Local arrays are used, and the frame is set only at the end. A nested resolve sets the
        // frame to the operands for evaluate, and the outer call then overwrites it. Example: op 5
        // (3 1 2) 7 evaluates code 3 with getArg(0) = 1 and getArg(1) = 2; op 5 then sees the
        // result as getArg(0) and 7 as getArg(1).
        int[] values = new int[list.length];
        short[][] texts = new short[list.length][];
        for (int i = 0; i < list.length; i++) {
            Object arg = list[i];
            if (arg instanceof Integer) {
                values[i] = ((Integer) arg).intValue();
            } else if (arg instanceof short[]) {
                texts[i] = (short[]) arg;
            } else {
                // Any other argument is an expression node: element 0 is the Integer code and the
                // rest are operands.
                Object[] expr = (Object[]) arg;
                Object[] operands = new Object[expr.length - 1];
                System.arraycopy(expr, 1, operands, 0, operands.length);
                resolve(operands);
                values[i] = host.evaluate(((Integer) expr[0]).intValue());
            }
        }
        frameArgs = values;
        frameTexts = texts;
    }

    private Object[] fetch(String name) throws IOException {
        Object[] script = (Object[]) cache.get(name);
        if (script == null) {
            String path = dir + name + ext;
            try {
                script = parse(read(path));
            } catch (IOException ex) {
                // parse clears src only when it succeeds, so a failed parse must not keep the text
                // here.
                src = null;
                // The message starts with the path, then parse's "line N: what".
                throw new IOException(path + " " + ex.getMessage());
            }
            // Only scripts that parse are cached; a failed name is read again on the next fetch.
            cache.put(name, script);
        }
        return script;
    }

    private String read(String path) throws IOException {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            throw new IOException("not found");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, n);
            }
            // The text is decoded here, so text arguments hold UTF-16 char codes. A character
            // outside the BMP becomes two surrogate shorts.
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    private Object[] parse(String text) throws IOException {
        src = text;
        pos = 0;
        line = 1;
        // The BOM is skipped only at the very start of the file.
        if (src.length() > 0 && src.charAt(0) == '\uFEFF') {
            pos = 1;
        }
        Vector opList = new Vector(opCapacity);
        Vector argList = new Vector(opCapacity);
        while (pos < src.length()) {
            skipBlanks();
            // Blank and comment-only lines add no op. opList and argList always grow together, so
            // args[i] belongs to ops[i].
            if (pos < src.length() && src.charAt(pos) != '\n') {
                // A line must start with a number; a text or '(' there fails with "number
                // expected".
                opList.addElement(new Integer(readInt()));
                Vector list = new Vector(argCapacity);
                while (true) {
                    skipBlanks();
                    if (pos >= src.length() || src.charAt(pos) == '\n') {
                        break;
                    }
                    list.addElement(readArg());
                }
                Object[] opArgs = new Object[list.size()];
                list.copyInto(opArgs);
                argList.addElement(opArgs);
            }
            if (pos < src.length()) {
                // The '\n' is counted so error messages name the right line.
                pos++; // the '\n'
                line++;
            }
        }
        src = null;
        int[] opCodes = new int[opList.size()];
        for (int i = 0; i < opCodes.length; i++) {
            opCodes[i] = ((Integer) opList.elementAt(i)).intValue();
        }
        Object[][] opArgs = new Object[argList.size()][];
        argList.copyInto(opArgs);
        return new Object[] { opCodes, opArgs };
    }

    /** Skips spaces, tabs, carriage returns and a comment, stopping at the end of the line. */
    private void skipBlanks() {
        while (pos < src.length()) {
            char c = src.charAt(pos);
            // '#' starts a comment anywhere outside quotes, including after arguments. Inside
            // quotes readArg consumes it as text.
            if (c == '#') {
                while (pos < src.length() && src.charAt(pos) != '\n') {
                    pos++;
                }
                return;
            }
            // '\r' counts as a blank, so CRLF files parse.
            if (c != ' ' && c != '\t' && c != '\r') {
                return;
            }
            pos++;
        }
    }

    private Object readArg() throws IOException {
        char c = src.charAt(pos);
        if (c == '"') {
            pos++;
            StringBuffer sb = new StringBuffer();
            while (true) {
                // Text cannot span lines; a raw line end or the end of the file inside quotes is
                // an error.
                if (pos >= src.length() || src.charAt(pos) == '\n') {
                    throw error("unclosed text");
                }
                c = src.charAt(pos++);
                if (c == '"') {
                    break;
                }
                // A backslash takes the next char literally, except that n becomes a line break. A
                // backslash just before the line end stays a backslash, and the next pass reports
                // "unclosed text".
                if (c == '\\' && pos < src.length() && src.charAt(pos) != '\n') {
                    c = src.charAt(pos++);
                    if (c == 'n') {
                        c = '\n';
                    }
                }
                sb.append(c);
            }
            short[] chars = new short[sb.length()];
            for (int i = 0; i < chars.length; i++) {
                // The cast keeps all 16 bits; chars above 0x7FFF become negative shorts.
                chars[i] = (short) sb.charAt(i);
            }
            return chars;
        }
        if (c == '(') {
            pos++;
            skipBlanks();
            Vector expr = new Vector(argCapacity);
            expr.addElement(new Integer(readInt()));
            while (true) {
                skipBlanks();
                // An expression must close on the line where it opens.
                if (pos >= src.length() || src.charAt(pos) == '\n') {
                    throw error("unclosed (");
                }
                if (src.charAt(pos) == ')') {
                    pos++;
                    break;
                }
                expr.addElement(readArg());
            }
            Object[] node = new Object[expr.size()];
            expr.copyInto(node);
            return node;
        }
        // Anything else must be an int. Example: "12abc" reads 12, then fails at 'a' with "number
        // expected".
        return new Integer(readInt());
    }

    private int readInt() throws IOException {
        int start = pos;
        if (pos < src.length() && src.charAt(pos) == '-') {
            pos++;
        }
        while (pos < src.length() && src.charAt(pos) >= '0' && src.charAt(pos) <= '9') {
            pos++;
        }
        // A lone '-' or a missing digit is an error; && binds before ||.
        if (pos == start || pos == start + 1 && src.charAt(start) == '-') {
            throw error("number expected");
        }
        try {
            // Digits outside the int range, such as 2147483648, make parseInt throw and give "bad
            // number".
            return Integer.parseInt(src.substring(start, pos));
        } catch (NumberFormatException ex) {
            throw error("bad number");
        }
    }

    private IOException error(String what) {
        return new IOException("line " + line + ": " + what);
    }
}
