// Stand-in for recyclerview-animators' FadeInLeftAnimator: the platform's default item animator,
// which fades added rows in.
package jp.wasabeef.recyclerview.animators;

import com.android.internal.widget.DefaultItemAnimator;

/**
 * Only fades, unlike the library's, which also slides rows in from the left.
 */
public class FadeInLeftAnimator extends DefaultItemAnimator {
}
