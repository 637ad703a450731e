/*
 * Contract for running a command string with an extra argument.
 */
package unnamed;

public interface ScriptHandler {
    void execute(String script, Object param);
}
