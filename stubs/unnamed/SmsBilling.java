// Stand-in for the SMS billing service, which is not rebuilt (javax.wireless.messaging is not in
// the emulator). It sends nothing and always answers "not paid": the send is refused.
package unnamed;

final class SmsBilling {
    /** Test code only may set this to true; main code and config never do. Default: unpaid. */
    static boolean paidForTests = false;

    /**
     * Waits as a real send would, then answers whether the fee was paid.
     */
    static boolean send(int amount) {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
        return paidForTests;
    }
}
