/*
 * Stores the layout settings a component receives one call at a time (size, margins, gravity,
 * weight and RelativeLayout rules) and turns them into layout params only when setLayoutAll runs.
 * setLayoutAll picks the params class from the owner view's current parent, so setParent must come
 * before it. Rules are rebuilt from the two lists on every setLayoutAll, and clearLayoutAll
 * empties those lists. Moving the view to another parent keeps every stored setting, so the next
 * setLayoutAll builds params of the new parent's kind.
 */
package hc.iptvproxy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

// Layout helper that the components delegate to: it keeps the layout settings that the Pascal form
// makes and applies them to the view as layout params of its parent's type.
public class jCommons {

    private final View aOwnerView;

    private int lparamW = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int lparamH = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int marginLeft = 0;
    private int marginTop = 0;
    private int marginRight = 0;
    private int marginBottom = 0;
    private int lgravity = -1;    // -1: no gravity set
    private float lweight = 0;
    /**
     * Rules keep the order they were added in, and duplicates are kept; adding the same verb twice
     * just sets it twice.
     */
    private final List<Integer> parentRules = new ArrayList<>();
    private final List<Integer> anchorRules = new ArrayList<>();

    // The context and Pascal object are those of the owner view, which holds them itself.
    public jCommons(View view, Context ctx, long pasobj) {
        aOwnerView = view;
    }

    public ViewGroup getParent() {
        return (ViewGroup) aOwnerView.getParent();
    }

    public void removeFromViewParent() {
        ViewGroup parent = getParent();
        if (parent != null) parent.removeView(aOwnerView);
    }

    public void setParent(ViewGroup viewgroup) {
        // Detaching first is needed because addView throws IllegalStateException for a view that
        // still has a parent; a null viewgroup only detaches.
        removeFromViewParent();
        if (viewgroup != null) viewgroup.addView(aOwnerView);
    }

    public void setLParamWidth(int width)   { lparamW = width; }
    public void setLParamHeight(int height) { lparamH = height; }
    public int getLParamWidth()             { return lparamW; }
    public int getLParamHeight()            { return lparamH; }
    public void setLGravity(int gravity)    { lgravity = gravity; }
    public void setLWeight(float weight)    { lweight = weight; }

    /**
     * Width and height are overwritten here as well, so this call replaces earlier setLParamWidth
     * and setLParamHeight values.
     */
    public void setLeftTopRightBottomWidthHeight(int left, int top, int right, int bottom, int width, int height) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
        lparamW = width;
        lparamH = height;
    }

    public void addLParamsParentRule(int rule) { parentRules.add(rule); }
    public void addLParamsAnchorRule(int rule) { anchorRules.add(rule); }

    /**
     * Only the view's current RelativeLayout params lose their rules. Size, margins, gravity and
     * weight stay stored and come back on the next setLayoutAll.
     */
    public void clearLayoutAll() {
        parentRules.clear();
        anchorRules.clear();
        if (aOwnerView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) aOwnerView.getLayoutParams();
            for (int verb = 0; verb < lp.getRules().length; verb++) lp.removeRule(verb);
            aOwnerView.setLayoutParams(lp);
        }
    }

    public void setLayoutAll(int idAnchor) {
        ViewGroup parent = getParent();
        ViewGroup.MarginLayoutParams lp;
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(lparamW, lparamH);
            for (int rule : parentRules) rlp.addRule(rule);
            // An idAnchor of 0 or less drops every anchor rule, while parent rules still apply;
            // SetLayoutAll(7) with BELOW gives getRule(BELOW) == 7.
            if (idAnchor > 0) {
                for (int rule : anchorRules) rlp.addRule(rule, idAnchor);
            }
            lp = rlp;
        } else if (parent instanceof LinearLayout) {
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(lparamW, lparamH, lweight);
            if (lgravity != -1) llp.gravity = lgravity;
            lp = llp;
        } else if (parent instanceof FrameLayout) {
            // -1 is FrameLayout's unspecified gravity, so a gravity that was never set keeps the
            // frame's default placement.
            lp = new FrameLayout.LayoutParams(lparamW, lparamH, lgravity);
        } else {
            // Any other parent, or no parent at all, gets plain margin params with no rules,
            // gravity or weight.
            lp = new ViewGroup.MarginLayoutParams(lparamW, lparamH);
        }
        // Margins are applied to all four kinds of params after the kind is chosen.
        lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        aOwnerView.setLayoutParams(lp);
    }

    public void free() {
        removeFromViewParent();
    }
}
