/*
 * Evaluates integer expressions over long values by recursive descent. evaluate resets the cursor
 * and handles an optional leading "name =" assignment, then calls parseAddSub, which descends
 * through parseMulDiv and parseUnary to parseAtom, so + and - bind loosest and ^ binds tightest.
 * Every level shares the token, tokenType and pos fields and advances them through nextToken: each
 * helper expects the current token to be the first one it should consume, and leaves the first
 * token it did not use. Variables persist in a table across calls, and every error surfaces as
 * IllegalArgumentException carrying one of two messages.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 简单的整数表达式解析器。它会解析一个字符串并返回其数值，支持 + - * / % ^ 运算符、括号和变量赋值。
 * <p>使用方法：</p>
 * <ul>
 * <li>创建一个实例。</li>
 * <li>调用 <code>evaluate()</code> 方法，将字符串表达式以参数形式传入。它还允许在表达式中使用值赋值。</li>
 * <li>随时调用 <code>getVariableNames()</code> 方法获取已赋值的变量名称列表。</li>
 * </ul>
 */
public final class ExpressionParser {
    /** 该类支持的错误信息数组，索引与错误类型常量一一对应 */
    private static final String[] ERROR_MESSAGES = {"表达式错误", "算术错误"};

    private String input;       //要解析的字符串
    private int pos;            //当前位置
    private String token;       //当前字符串
    private int tokenType;      //令牌类型

    /**
     * Maps names to Long values; entries are only added or overwritten by assignments and never
     * removed, so they survive between evaluate calls.
     */
    private Hashtable variables = new Hashtable(); // 变量表

    /**
     * 计算给定表达式并返回结果。
     * @param expression 要计算的表达式，可以是 "变量 = 表达式" 形式的赋值。
     * @return 表达式的数值。
     * @throws IllegalArgumentException 表达式有语法错误或除数为零时抛出。
     */
    public final synchronized long evaluate(String expression) {
        // Resets the shared cursor; the method is synchronized because every helper mutates these
        // fields.
        input = expression;
        pos = 0;
        long output; // 初始化方法返回值
        nextToken();
        // Empty or all-space input makes the very first token the end marker.
        if (token.equals("\ufffd\ufffd")) // 没有内容，错误
            throw new IllegalArgumentException(ERROR_MESSAGES[MESSAGE_ERROR_SYNTAX]);
        // 检查是否进行表达式分配
        if (tokenType == TOKEN_TYPE_VARIABLE) { // 这一步认为是一个标识符
            // A leading identifier may start an assignment, so it is saved before peeking at the
            // token after it.
            String tempToken = new String(token);
            int tempTokenType = tokenType;
            nextToken();
            if (token.equals("=")) { // 表达式赋值
                nextToken();
                // Example: "x = 2 * 3" stores 6 under x and returns 6; the right side may read x's
                // previous value, or 0 if x was never set.
                long value = parseAddSub();
                variables.put(tempToken, new Long(value)); // 创建或更新变量
                // 更新返回值
                output = value;
            } else { // 上一个变量不是赋值的一部分；按顺序继续
                // Rewinding pos by the peeked token's length lets nextToken read that token again
                // after parseAtom consumes the restored identifier; for "x + 1" pos moves back
                // onto the '+'.
                if (token != "\ufffd\ufffd")
                    pos -= token.length(); // 回退当前 token
                token = new String(tempToken);
                tokenType = tempTokenType; // 恢复原始 token
                output = parseAddSub();
            }
        } else { // 未进行表达式赋值
            output = parseAddSub();
        }
        // A leftover token, such as the second number in "1 2" or a stray ')', is a syntax error
        // even though a value was computed.
        if (!token.equals("\ufffd\ufffd")) { // 表达式未被完整解析
            throw new IllegalArgumentException(ERROR_MESSAGES[MESSAGE_ERROR_SYNTAX]);
        } else {
            return output;
        }
    }

    /**
     * 返回已赋值的变量名称。
     * @return 已赋值的变量名称。
     */
    public final String[] getVariableNames() {
        // Names come back in the table's enumeration order, not sorted, in a new array on each
        // call.
        Enumeration keys = variables.keys();
        Vector result = new Vector();
        while (keys.hasMoreElements())
            result.addElement(keys.nextElement());
        String[] output = new String[result.size()];
        result.copyInto(output);
        return output;
    }

    /**
     * 处理加减操作
     */
    private long parseAddSub() {
        long temp = parseMulDiv();
        while (true) {
            // The loop folds each term into temp, which makes the operators left associative: 10 -
            // 3 - 2 gives 5, not 9.
            char opCode = token.charAt(0);
            if (opCode == '+' || opCode == '-') {
                nextToken();
                long nextTemp = parseMulDiv();
                switch (opCode) {
                    case '-':
                        temp -= nextTemp;
                        break;
                    case '+':
                        temp += nextTemp;
                        break;
                }
            } else {
                return temp;
            }
        }
    }

    /**
     * 处理乘法和除法
     */
    private long parseMulDiv() {
        long temp = parseUnary();
        while (true) {
            char opCode = token.charAt(0);

            if (opCode == '*' || opCode == '/' || opCode == '%') {
                nextToken();
                long nextTemp = parseUnary();
                switch (opCode) {
                    case '*':
                        temp *= nextTemp;
                        break;
                    case '/':
                        // A zero divisor raises the arithmetic message instead of letting Java
                        // throw ArithmeticException.
                        if (nextTemp == 0)
                            throw new IllegalArgumentException(ERROR_MESSAGES[MESSAGE_ERROR_ALGORITHM]);
                        // Long division truncates toward zero: 7 / 2 = 3 and -7 / 2 = -3; the %
                        // branch keeps the dividend's sign, so -7 % 3 = -1.
                        temp /= nextTemp;
                        break;
                    case '%':
                        if (nextTemp == 0)
                            throw new IllegalArgumentException(ERROR_MESSAGES[MESSAGE_ERROR_ALGORITHM]);
                        temp %= nextTemp;
                        break;
                }
            } else {
                return temp;
            }
        }
    }

    /**
     * 处理正、负和乘方
     */
    private long parseUnary() {
        long result;

        String sign = "";
        // Only one sign is consumed, so "--3" reaches parseAtom with an operator token and fails
        // as a syntax error.
        if (tokenType == TOKEN_TYPE_OPERATOR && (token.equals("+") || token.equals("-"))) {
            sign = token;
            nextToken();
        }
        if (token.equals("(")) {
            nextToken();
            result = parseAddSub();
            if (!token.equals(")"))
                throw new IllegalArgumentException(ERROR_MESSAGES[MESSAGE_ERROR_SYNTAX]);
            nextToken();
        } else {
            result = parseAtom();
        }
        // The sign is applied before ^ is examined, so -2^2 evaluates as (-2)^2 = 4.
        if (sign.equals("-"))
            result = -result;
        // 幂次运算（自右向左结合）
        if (token.equals("^")) {
            nextToken();
            // Recursing into parseUnary makes ^ right associative: 2^3^2 computes 3^2 = 9 first,
            // then 2^9 = 512; the exponent may carry its own sign or parentheses.
            long exponent = parseUnary();
            long base = result;
            if (exponent < 0) {
                result = 0;
            } else if (exponent == 0) {
                result = 1;
            } else {
                // Multiplies by the base exponent - 1 more times: for 2^3 result goes 2, 4, 8. A
                // negative exponent yields 0 instead of a fraction.
                for (long i = exponent - 1; i > 0; i--)
                    result *= base;
            }
        }
        return result;
    }

    /**
     * 读取数字和变量。
     */
    private long parseAtom() {
        long result;
        switch (tokenType) {
            // 数字
            case TOKEN_TYPE_NUMBER:
                try {
                    // Digits followed by letters, as in "12a", form one token that parseLong
                    // rejects, and so do values outside the long range; both become syntax errors.
                    result = Long.parseLong(token);
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException(ERROR_MESSAGES[MESSAGE_ERROR_SYNTAX]);
                }
                nextToken();
                break;

            // 现有变量
            case TOKEN_TYPE_VARIABLE:
                // An unassigned name reads as 0 rather than failing.
                Long tempLong = (Long) variables.get(token);
                // 当变量不存在时，返回0
                result = (tempLong == null) ? 0 : tempLong.longValue();
                nextToken();
                break;

            default:
                throw new IllegalArgumentException(ERROR_MESSAGES[MESSAGE_ERROR_SYNTAX]);
        }
        return result;
    }

    /**
     * 从字符串中获取下一个 token。
     */
    private void nextToken() {
        // Only the space character is skipped; a tab or any other character outside the accepted
        // sets falls through to the final throw.
        token = "";
        tokenType = TOKEN_TYPE_UNKNOWN;
        // 跳过空格
        while (pos < input.length() && input.charAt(pos) == ' ')
            pos++;
        // 已到末尾，使用结束标记
        if (pos == input.length()) {
            token = "\ufffd\ufffd";
            return;
        }
        char ch = input.charAt(pos);
        // 检查字符是否为运算符
        if (isOperator(ch)) {
            // Every operator, including '=' and both parentheses, is a single-character token.
            token += ch;
            pos++;
            tokenType = TOKEN_TYPE_OPERATOR;
            return;
        }
        // 检查字符是否为标识符（变量名）
        if (ch == '_' || ch == '$' || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
            // The run continues until an operator or a space, so digits and other symbols after
            // the first letter stay in the name: "a1" and "b.c" are both identifiers.
            do {
                token += ch;
                pos++;
            }
            while (pos < input.length() && !isOperator(ch = input.charAt(pos)) && ch != ' ');
            tokenType = TOKEN_TYPE_VARIABLE;
            return;
        }
        // 检查字符是否为数字
        if (Character.isDigit(ch)) {
            do {
                token += ch;
                pos++;
            }
            while (pos < input.length() && !isOperator(ch = input.charAt(pos)) && ch != ' ');
            tokenType = TOKEN_TYPE_NUMBER;
            return;
        }
        // 其他情况为错误
        throw new IllegalArgumentException(ERROR_MESSAGES[MESSAGE_ERROR_SYNTAX]);
    }

    /**
     * 检查字符是否为运算符。
     */
    private static boolean isOperator(char ch) {
        return OPERATORS.indexOf(ch) != -1;
    }

    /** 表示输入字符串错误的错误信息。 */
    private static final int MESSAGE_ERROR_SYNTAX = 0;

    /** 表示算术错误的错误信息。 */
    private static final int MESSAGE_ERROR_ALGORITHM = 1;

    /** 用于标识未知 token 类型 */
    private static final int TOKEN_TYPE_UNKNOWN = 0;

    /** 用于标识运算符 */
    private static final int TOKEN_TYPE_OPERATOR = 1;

    /** 用于标识变量 */
    private static final int TOKEN_TYPE_VARIABLE = 2;

    /** 用于标识数字 */
    private static final int TOKEN_TYPE_NUMBER = 3;

    /** 支持的运算符字符串。该类还支持括号优先级和幂运算。 */
    protected static final String OPERATORS = "+-*/%^=()";
}
