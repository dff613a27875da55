package app.logging.util;

/**
 * 字符串扫描器
 *
 * <p>
 * 输入字符串扫描器将输入字符串划分为字符
 * </p>
 * <p>
 * 通过 peek, read, mark() 和 reset() 方法控制字符的读取
 * </p>
 * <p>
 * 通过 {@link #getPosition()} 方法可以获取到当前读取字符在原始输入字符串中的位置
 * </p>
 *
 */
public class StringScanner {
    //关于可回推字符
    // 属性 markedPushback，记录标记时可回推字符
    private Character markedPushback;
    // 属性 pushback，记录当前可回推字符
    private Character pushback;
    //关于位置记录
    // 属性 markedPosition，记录标记时的位置
    private int markedPosition = 0;
    // 属性 position，记录当前位置
    private int position = 0;
    //其他
    // 原始输入字符串
    private String input;

    /**
     * 构造器
     *
     * @param input 原始字符串
     */
    public StringScanner(String input) {
        this.input = input;
    }

    /**
     * <p>是否是十六进制数字</p>
     *
     * @param c character
     * @return 是否
     */
    public static boolean isHexDigit(Character c) {
        if (c == null) return false;
        char ch = c;
        return (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
    }

    /**
     * <p>是否是八进制数字</p>
     *
     * @param c character
     * @return 是否
     */
    public static boolean isOctalDigit(Character c) {
        if (c == null) return false;
        char ch = c;
        return ch >= '0' && ch <= '7';
    }

    /**
     * 查看当前指针指向的字符 不改变当前指针指向
     *
     * @return <li>null 已处理完所有字符</li><li>否则返回一个字符</li>
     */
    public Character peek() {
        // A pending pushback takes priority over the input and is not consumed here.
        if (pushback != null) return pushback;
        if (this.input == null) return null;
        if (this.input.length() == 0) return null;
        if (position >= this.input.length()) return null;
        return this.input.charAt(position);
    }

    /**
     * 当前指针位置
     *
     * @return 指针
     */
    public int getPosition() {
        return this.position;
    }

    /**
     * 推送字符 在下次 read() 调用时, 返回该可回推字符 而不影响 原始字符串指针
     *
     * @param pushback 可回推字符
     */
    public void setPushback(Character pushback) {
        // There is only one pushback slot. A second call replaces an unread pushback, and null
        // clears it.
        this.pushback = pushback;
    }

    /**
     * 将指针移动到下一位并读取当前指针指向的字符
     *
     * @return <li>null 已处理完所有字符</li><li>否则返回一个字符</li>
     */
    public Character read() {
        // A pushback is returned once, then cleared. The position does not change, so
        // getPosition() does not count it.
        if (pushback != null) {
            Character ret = pushback;
            pushback = null;
            return ret;
        }
        if (this.input == null) return null;
        if (this.input.length() == 0) return null;
        if (position >= this.input.length()) return null;
        // The position advances only when the character comes from the input string.
        return this.input.charAt(position++);
    }

    /**
     * 查看下个字符 判断是否等于 given 不影响当前指针
     *
     * @param given 给定字符
     * @return 是否
     */
    public boolean isNext(char given) {
        // 存在可回推字符时, 只比较可回推字符
        if (this.pushback != null) return this.pushback == given;
        if (this.input == null) return false;
        if (this.input.length() == 0) return false;
        if (position >= this.input.length()) return false;
        return this.input.charAt(position) == given;
    }

    /**
     * <p>读取下一个 HexDigit</p>
     * <p>读取下一个字符 是则返回 否则返回 null</p>
     *
     * <pre>
     * HexDigit ::= 0-9 | a-f | A-F
     * </pre>
     *
     * @return 当下一个为十六进制数 返回他
     */
    public Character readHexDigit() {
        Character read = read();
        if (read == null) return null;

        // A character that is not a hex digit is still consumed. Callers wanting to undo it should
        // mark() before and reset() after.
        if (isHexDigit(read)) return read;

        return null;
    }

    /**
     * <p>读取下一个OctalDigit</p>
     * <p>读取下一个字符 是则返回 否则返回 null</p>
     *
     * <pre>
     * OctalDigit ::= 0-7
     * </pre>
     *
     * @return 当下一个为八进制数 返回他
     */
    public Character readOctalDigit() {
        Character read = read();
        if (read == null) return null;

        // A character that is not an octal digit is still consumed, as in readHexDigit().
        if (isOctalDigit(read)) return read;

        return null;
    }

    /**
     * 标记位置
     *
     * @see #reset()
     */
    public void mark() {
        // Both the pushback and the position are saved, so reset() also restores a pending
        // pushback. Only one mark is kept, and a later mark() overwrites it.
        this.markedPushback = this.pushback;
        this.markedPosition = this.position;
    }

    /**
     * 还未读取的字符串
     *
     * @return 未读取的字符串
     */
    protected String getRemaining() {
        String ret = this.input.substring(position);
        // The pushback goes in front, because read() returns it before any input character.
        return null != this.pushback ? this.pushback + ret : ret;
    }

    /**
     * 是否还有未读取的字符
     *
     * @return 是否
     */
    public boolean hasNext() {
        if (this.pushback != null) return true;
        if (this.input == null) return false;
        if (this.input.length() == 0) return false;
        // This is true exactly when peek() would return a non-null character.
        return position < this.input.length();
    }

    /**
     * 重置字符流
     *
     * @see #mark()
     */
    public void reset() {
        this.pushback = this.markedPushback;
        this.position = this.markedPosition;
    }
}
