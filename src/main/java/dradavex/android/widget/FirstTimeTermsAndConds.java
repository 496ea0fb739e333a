/*
 * Adds nothing to TermsAndConds; it gives the first-run terms screen its own activity class.
 */
package dradavex.android.widget;

public class FirstTimeTermsAndConds extends TermsAndConds {
}
