/*
 * Reuses the block-list screen on the exception table: the constructor replaces both field values
 * before onCreate reads them.
 */
package quavero.callblocker;

/**
 * The exception list, which Call_recever reads in allow-list mode: the same screen as the block
 * list, on its own table and column.
 */
public class Show_exception_numbers_activity extends Show_blocked_numbers_activity {

    public Show_exception_numbers_activity() {
        table = "exception_numbers_list";
        column = "exception_numbers";
    }
}
