/*
 * Builds a scrolling form screen out of input rows, choice groups and message lines. Each row is
 * placed by hand at a running vertical offset in design units, which getScale turns into pixels.
 * Every add method records a LayoutEntry keyed by the item's id; later lookups use it to show,
 * hide, retext and scroll to the row. Taps on rows, choice marks, keypad keys and bottom panel
 * buttons, and events from the com.a.j views, go to getListener().onResult as a numeric code plus
 * ids. A keypad slides in from the left and a bottom panel of com.a.j columns from the right; both
 * shrink the scroll view and then scroll to the row named by focusedId. onCreate must run first,
 * because it builds these views and the lists every add method uses.
 */
package com.dranodex.secapps.mobileterminalsolution;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dranodex.secapps.util.FontHelper;
import com.dranodex.secapps.util.Logger;

import java.util.ArrayList;

public class InputFormActivity extends NavigableActivity {
    /**
     * Ties one ComboItem to its row's check mark views and option text views and keeps its own
     * 1-based selection. Tapping a mark or its text selects the same position, because both lists
     * are indexed alike. The group's selection starts as a copy of the item's. A tap does not
     * write it back to the item; refreshComboItem copies the item's value into the group instead.
     */
    protected class ChoiceGroup implements OnClickListener {
        private ComboItem comboItem = null;
        private ArrayList<View> checkViews = null;
        private ArrayList<View> textViews = null;
        private int selected = 0;

        public ChoiceGroup(ComboItem item, ArrayList<View> checkViews, ArrayList<View> textViews) {
            super();

            comboItem = item;
            selected = comboItem.getSelected();

            // Listeners are attached and the marks drawn from the copied selection straight away,
            // so a new row shows its initial choice without a tap. Example: an item with selected
            // 2 turns on the second mark and turns off the first.
            setViews(checkViews, textViews);
            updateCheckState();
        }

        /**
         * Makes this group the click listener of every non-null view in both lists. A null list
         * leaves the field at its initial null, so the group then has no views of that kind.
         */
        private void setViews(ArrayList<View> checkViews, ArrayList<View> textViews) {
            if (checkViews != null) {
                this.checkViews = checkViews;
                for (View v : this.checkViews) {
                    if (v != null) {
                        v.setOnClickListener(this);
                    }
                }
            }

            if (textViews != null) {
                this.textViews = textViews;
                for (View v : this.textViews) {
                    if (v != null) {
                        v.setOnClickListener(this);
                    }
                }
            }
        }

        /**
         * Maps a 1-based position to its option text view. 0, negatives and positions past the end
         * give null. refreshComboItem uses it to rewrite option texts in place.
         */
        private View getOptionView(int selected) {
            if (selected >= 1 && (selected - 1) < textViews.size()) {
                return textViews.get(selected - 1);
            }
            return null;
        }

        /**
         * selected is 1-based. A value outside 1 to the number of check views shows no mark. All
         * marks are cleared first so that at most one is shown as on.
         */
        private void updateCheckState() {
            View targetView = (selected >= 1 && selected <= checkViews.size()) ? checkViews.get(selected - 1) : null;
            for (View v : checkViews) {
                if (v != null) {
                    v.setBackgroundResource(R.drawable.ic_check_off);
                }
            }

            if (targetView != null) {
                targetView.setBackgroundResource(R.drawable.ic_check_on);
            }
        }

        public ComboItem getComboItem() {
            return comboItem;
        }

        /**
         * Changes only the group's selection and redraws the marks. Unlike a tap, it reports
         * nothing to the listener.
         */
        public void setSelected(int selected) {
            this.selected = selected;
            updateCheckState();
        }

        /**
         * Looks for the tapped view among the marks first and only then among the texts, and
         * stores its 1-based position. Example: a tap on the third text view sets selected to 3
         * and turns on the third mark. A view in neither list changes nothing and reports nothing.
         * On a match, code 31004 goes to the listener with the item's value and the new position,
         * but only if both the item and the listener are non-null.
         */
        @Override
        public void onClick(View v) {
            boolean isListed = false;

            for (int index = 0; index < checkViews.size(); ++index) {
                View view = checkViews.get(index);
                if (view != null && view.equals(v)) {
                    selected = index + 1;
                    isListed = true;
                }
            }

            if (!isListed) {
                for (int index = 0; index < textViews.size(); ++index) {
                    if (textViews.get(index) != null && textViews.get(index).equals(v)) {
                        selected = index + 1;
                        isListed = true;
                    }
                }
            }

            if (isListed) {
                updateCheckState();

                if (comboItem != null && getListener() != null) {
                    getListener().onResult(31004, comboItem.getValue(), selected);
                }
            }
        }
    }

    /**
     * A choice item: its id (kept as the IntHolder value), a title, ordered option strings and a
     * 1-based selected position. Options are read 1-based through getOption. The option count
     * decides which row layout addComboItem builds: two, three, or up to six options.
     */
    public class ComboItem extends IntHolder {
        private String title = null;
        private ArrayList<String> options = null;
        /**
         * 1-based index of the chosen option. 0 leaves every mark off, because updateCheckState
         * only marks positions from 1 up.
         */
        private int selected = 0;

        public ComboItem(int value, String title, String option1, String option2, int selected) {
            super();

            super.setValue(value);
            setTitle(title);
            setSelected(selected);

            ArrayList<String> list = new ArrayList<String>();
            list.add(option1);
            list.add(option2);

            setOptions(list);
        }

        public ComboItem(int value, String title, String option1, String option2, String option3, int selected) {
            super();

            super.setValue(value);
            setTitle(title);
            setSelected(selected);

            ArrayList<String> list = new ArrayList<String>();
            list.add(option1);
            list.add(option2);
            list.add(option3);

            setOptions(list);
        }

        /**
         * Keeps a reference to the caller's list rather than a copy, so later changes the caller
         * makes to that list show through getOption and getOptionCount.
         */
        public ComboItem(int value, String title, ArrayList<String> options, int selected) {
            super();

            super.setValue(value);
            setTitle(title);
            setSelected(selected);
            setOptions(options);
        }

        private void setOptions(ArrayList<String> options) {
            this.options = options;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getSelected() {
            return selected;
        }

        public void setSelected(int selected) {
            this.selected = selected;
        }

        public String getTitle() {
            return title;
        }

        /**
         * layer is 1-based: layer 1 reads index 0. A layer past the end, or a null options list,
         * gives null. addComboItem relies on that null to reject an item with no first option and
         * to stop filling its six-slot grid.
         */
        public String getOption(int layer) {
            if (options != null && options.size() >= layer) {
                return options.get(layer - 1);
            }
            return null;
        }

        public String getFirstOption() {
            return getOption(1);
        }

        public String getSecondOption() {
            return getOption(2);
        }

        public String getThirdOption() {
            return getOption(3);
        }

        /**
         * Returns 0 instead of failing when no list was given.
         */
        public int getOptionCount() {
            if (options != null) {
                return options.size();
            }
            return 0;
        }
    }

    /**
     * Position record for one form row: the row's layout, the id of the item that made it (stored
     * as the IntHolder value), and top. top is the running offset just after the row and its gap,
     * in design units. getEntry and getEntryLayout look entries up by id to show, hide, retext and
     * scroll to rows.
     */
    protected class LayoutEntry extends IntHolder {
        private RelativeLayout layout = null;
        private int top = 0;

        public LayoutEntry(RelativeLayout layout, int parentId, int top) {
            super();

            this.layout = layout;
            this.top = top;

            super.setValue(parentId);
        }

        @Override
        public int getValue() {
            return super.getValue();
        }

        public RelativeLayout getLayout() {
            return layout;
        }

        public int getTop() {
            return top;
        }
    }

    /**
     * One line of text with an optional icon, placed by addMessageItem. Its value is the id used
     * for duplicate checks and for showing or hiding the line.
     */
    public class MessageItem extends IntHolder {
        private int iconRes = 0;
        private String text = null;

        public MessageItem(int value, int resId, String text) {
            super();
            super.setValue(value);

            setIconRes(resId);
            setText(text);
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getIconRes() {
            return iconRes;
        }

        /**
         * Takes an icon type, not a drawable id. Types 1 to 4 each pick one drawable; any other
         * value stores 0, and addMessageItem then gives the icon no background. The constructor
         * passes its resId argument through here, so callers pass a type there as well.
         */
        public void setIconRes(int iconType) {
            int resId = 0;
            switch (iconType) {
                case 3:
                    resId = R.drawable.ic_infomation_black;
                    break;
                case 1:
                    resId = R.drawable.ic_warring_black;
                    break;
                case 2:
                    resId = R.drawable.ic_error_black;
                    break;
                case 4:
                    resId = R.drawable.ic_critical_black;
                    break;
            }

            this.iconRes = resId;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Reports taps on one input row, comparing the tapped view with the label and value views by
     * reference. A label tap sends 10001 and a value tap sends 10002, both with code 31003 and the
     * item's id. Nothing is sent when the item or the listener is null.
     */
    protected class InputFieldHandler implements OnClickListener {
        private InputItem inputItem = null;
        private View labelView = null;
        private View valueView = null;

        public InputFieldHandler(InputItem item, View labelView, View valueView) {
            this.labelView = labelView;
            this.valueView = valueView;

            if (this.labelView != null) {
                this.labelView.setOnClickListener(this);
            }

            if (this.valueView != null) {
                this.valueView.setOnClickListener(this);
            }

            inputItem = item;
        }

        public InputItem getInputItem() {
            return inputItem;
        }

        public View getLabelView() {
            return labelView;
        }

        public View getValueView() {
            return valueView;
        }

        @Override
        public void onClick(View v) {
            if (v == labelView) {
                if (inputItem == null || getListener() == null) {
                    return;
                }

                getListener().onResult(31003, inputItem.getId(), 10001);
            } else if (v == valueView) {
                if (inputItem == null || getListener() == null) {
                    return;
                }

                getListener().onResult(31003, inputItem.getId(), 10002);
            }
        }
    }

    /**
     * Label, current text, gravities and extra settings for one input row. The id is reached
     * through getId and the text through getValue/setValue.
     */
    public class InputItem {
        private int id = 0;
        private String label = null;
        private String value = null;
        private int gravity = Gravity.CENTER;
        private int valueGravity = Gravity.LEFT;
        private int option = 0;
        /**
         * Besides being stored, this value is checked for flag 1 through Logger.hasFlag in
         * addInputItem and selectInputItem, which style the value view by it. When the flag is
         * set, the value view gets no input background.
         */
        private int inputLength = 0;

        public InputItem(int id, String label, int gravity, int valueGravity) {
            super();

            this.id = id;

            setLabel(label);
            setValue(Logger.emptyString());
            setGravity(gravity | Gravity.CENTER_VERTICAL);
            setValueGravity(valueGravity | Gravity.CENTER_VERTICAL);
        }

        public InputItem(int id, String label, String value, int gravity, int valueGravity) {
            super();

            this.id = id;

            setLabel(label);
            setValue(value);
            setGravity(gravity | Gravity.CENTER_VERTICAL);
            setValueGravity(valueGravity | Gravity.CENTER_VERTICAL);
        }

        public InputItem(int id, String label, String value, int gravity, int valueGravity, int option, int inputLength) {
            super();

            this.id = id;

            setLabel(label);
            setValue(value);
            setGravity(gravity | Gravity.CENTER_VERTICAL);
            setValueGravity(valueGravity | Gravity.CENTER_VERTICAL);

            setOption(option);
            setInputLength(inputLength);
        }

        public int getId() {
            return id;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public int getInputLength() {
            return inputLength;
        }

        /**
         * CENTER_VERTICAL is OR-ed in on every set. Example: Gravity.RIGHT becomes RIGHT |
         * CENTER_VERTICAL. The constructors OR it in first as well, and setting the same bit twice
         * changes nothing.
         */
        public void setGravity(int gravity) {
            this.gravity = gravity | Gravity.CENTER_VERTICAL;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public int getGravity() {
            return gravity;
        }

        public void setValueGravity(int valueGravity) {
            this.valueGravity = valueGravity | Gravity.CENTER_VERTICAL;
        }

        public int getValueGravity() {
            return valueGravity;
        }

        public void setOption(int option) {
            this.option = option;
        }

        public String getLabel() {
            return label;
        }

        public void setInputLength(int inputLength) {
            this.inputLength = inputLength;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * contentLayout holds every form row inside scrollView. keypadLayout and bottomPanel are the
     * two sliding panels, and comboContainer inside bottomPanel holds the com.a.j views.
     */
    private RelativeLayout contentLayout = null;
    private RelativeLayout keypadLayout = null;
    private RelativeLayout bottomPanel = null;
    private RelativeLayout comboContainer = null;

    /**
     * Kept so the show and hide methods can change the scroll view's top margin and height in
     * place. scrollRunnable also reads this height to center the focused row.
     */
    private RelativeLayout.LayoutParams scrollParams = null;
    private ScrollView scrollView = null;
    private TextView infoText = null;

    /**
     * Next free vertical position inside contentLayout, in design units. onCreate starts it at 15,
     * and each add method moves it past the new row plus a gap, never back, so rows stack in call
     * order.
     */
    private int contentOffset = 0;
    /**
     * Id of the input row last chosen by selectInputItem; scrollRunnable scrolls to its entry. It
     * starts at 0.
     */
    private int focusedId = 0;

    /**
     * Guards so that a repeated show or hide call does nothing until the opposite call has run.
     */
    private boolean keypadVisible = false;
    private boolean comboVisible = false;

    /**
     * Parallel lists for the bottom panel. Row i of comboOptions holds the strings of column i,
     * item i of comboWheels is the com.a.j view built for it, and selectedValues holds the chosen
     * strings. Only showCombo creates comboOptions and selectedValues, so getSelectedValues
     * depends on showCombo having run.
     */
    private ArrayList<String[]> comboOptions = null;
    private ArrayList<String> selectedValues = null;
    private ArrayList<com.a.j> comboWheels = null;

    /**
     * Handlers for input rows and choice groups, searched linearly by id. They are added in row
     * order and removed only all at once, in onDestroy.
     */
    private ArrayList<InputFieldHandler> inputItems = null;
    private ArrayList<ChoiceGroup> comboItems = null;

    /**
     * One entry per row of any kind. Ids share a single space: each add method rejects an id that
     * is already present here, whatever kind of row made it.
     */
    private ArrayList<LayoutEntry> layoutEntries = null;

    /**
     * When a com.a.j view calls this listener's a method, code 31009 goes out with 12002 and that
     * view's id. showCombo sets the id to 50000 plus the column index, so column 0 reports 50000.
     */
    private final com.a.e wheelListener = new com.a.e() {
        @Override
        public void a(com.a.j wheel, int oldValue, int newValue) {
            getListener().onResult(31009, 12002, wheel.getId());
        }
    };

    /**
     * Shared by the two bottom panel buttons: sends code 31009 with the button id (12000 or 12001)
     * and 0.
     */
    private OnClickListener buttonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            getListener().onResult(31009, v.getId(), 0);
        }
    };

    /**
     * Every keypad button sends code 31005 with its id and the integer tag set in initKeypad. The
     * tag must be an Integer, because it is unboxed to int here.
     */
    private OnClickListener keypadListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().onResult(31005, v.getId(), (Integer) v.getTag());
            }
        }
    };

    /**
     * Scrolls so the focused row's stored offset sits at the middle of the scroll view. The stored
     * top is the offset after the row and its gap, so the row's lower edge lands just above the
     * middle. Example at scale 1: an input row added at 15 stores 164. With the keypad shown the
     * height is 451, so the target is 164 - 225 = -61, since 451 / 2 is 225 in integer math.
     */
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // focusedId starts at 0, and 0 finds nothing unless some row was added with id 0, so
            // posts made before any selection leave the scroll position alone.
            LayoutEntry le = getEntry(focusedId);
            if (le != null) {
                // The entry's stored top is in design units and is multiplied by getScale() to get
                // pixels. The scroll view height is already in pixels.
                int top = (int) (le.getTop() * getScale() - (scrollParams.height / 2));
                scrollView.scrollTo(0, top);
            }
        }
    };

    /**
     * Linear search for the input handler whose item has this id; the first match wins. Null comes
     * back when nothing matches or the list is not built yet. An exception inside is logged and
     * also gives null.
     */
    private InputFieldHandler findInputItem(int value) {
        try {
            if (inputItems != null) {
                for (InputFieldHandler item : inputItems) {
                    if (item.getInputItem().getId() == value) {
                        return item;
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }

        return null;
    }

    /**
     * Same search over the choice groups, matched on the ComboItem value.
     */
    private ChoiceGroup findComboItem(int value) {
        try {
            if (comboItems != null) {
                for (ChoiceGroup item : comboItems) {
                    if (item.getComboItem().getValue() == value) {
                        return item;
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }

        return null;
    }

    /**
     * Wraps contentLayout in a transparent ScrollView placed 116 design units from the top and
     * 1084 tall, so it spans 116 to 1200 while no panel is open. hideKeypad and hideCombo restore
     * these same two numbers.
     */
    protected void initContentView() {
        contentLayout = new RelativeLayout(this);
        scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.TRANSPARENT);
        scrollView.addView(contentLayout);

        scrollParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (scrollParams != null) {
            scrollParams.topMargin = (int) (116 * getScale());

            scrollParams.height = (int) (1084 * getScale());
        }
        // The scroll view is added to rootLayout before the keypad and bottom panel, which
        // onCreate builds next. In a RelativeLayout later children draw over earlier ones, so the
        // panels cover the scroll view wherever the two meet.
        rootLayout.addView(scrollView, scrollParams);
    }

    protected int getFocusedId() {
        return focusedId;
    }

    /**
     * Builds the right-hand panel: two buttons along its top, comboContainer below them for the
     * com.a.j columns, and an icon with an info line near the bottom that shows the title. The
     * panel starts invisible, at the same place and size as the keypad (top 618, 800 by 643).
     * comboWheels is created here, and showCombo needs it, because it clears the list before use.
     */
    protected void initBottomPanel() {
        RelativeLayout labelLayout = new RelativeLayout(this);
        bottomPanel = new RelativeLayout(this);
        bottomPanel.setBackgroundResource(R.drawable.bg_keypad);

        final Button cancelBtn = new Button(getActivity());
        cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * getScale());
        cancelBtn.setTextColor(Color.WHITE);
        cancelBtn.setGravity(Gravity.CENTER);
        cancelBtn.setText("\uc885\ub8cc");
        cancelBtn.setBackgroundResource(R.drawable.selector_btn_alert_no);
        cancelBtn.setId(12000);
        cancelBtn.setOnClickListener(buttonListener);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) (5 * getScale());
        params.leftMargin = (int) (5 * getScale());
        params.height = (int) (119 * getScale());
        params.width = (int) (354 * getScale());
        // The buttons sit at left 5 and 445 and are 354 wide each, so they span 5 to 359 and 445
        // to 799 inside the 800-wide panel.
        bottomPanel.addView(cancelBtn, params);

        final Button okBtn = new Button(getActivity());
        okBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * getScale());
        okBtn.setTextColor(Color.WHITE);
        okBtn.setGravity(Gravity.CENTER);
        okBtn.setText("\uc785\ub825");
        okBtn.setBackgroundResource(R.drawable.selector_btn_alert_yes);
        okBtn.setId(12001);
        okBtn.setOnClickListener(buttonListener);

        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) (5 * getScale());
        params.leftMargin = (int) ((445) * getScale());
        params.height = (int) (119 * getScale());
        params.width = (int) (354 * getScale());
        bottomPanel.addView(okBtn, params);

        comboContainer = new RelativeLayout(this);
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // comboContainer starts at 129, just below the buttons, which end at 5 + 119 = 124. It is
        // 780 wide, and showCombo divides that width among its columns.
        params.topMargin = (int)(129 * getScale());
        params.leftMargin = (int) (10 * getScale());
        params.width = (int) (780 * getScale());
        params.height = (int) (375 * getScale());
        bottomPanel.addView(comboContainer, params);

        TextView icon = new TextView(this);
        icon.setBackgroundResource(R.drawable.ic_infomation);

        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) (5 * getScale());
        params.width = (int) (40 * getScale());
        params.height = (int) (40 * getScale());
        labelLayout.addView(icon, params);

        infoText = new TextView(this);
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * getScale());
        infoText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        infoText.setTextColor(Color.WHITE);

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) (50 * getScale());
        params.width = (int) (750 * getScale());
        labelLayout.addView(infoText, params);

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) (15 * getScale());
        // The info line sits at 519, below comboContainer, which ends at 129 + 375 = 504.
        params.topMargin = (int) (519 * getScale());
        params.width = (int) (750 * getScale());
        params.height = (int) (45 * getScale());
        bottomPanel.addView(labelLayout, params);

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) (618 * getScale());
        params.width = (int) (800 * getScale());
        params.height = (int) (643 * getScale());
        bottomPanel.setVisibility(View.INVISIBLE);
        rootLayout.addView(bottomPanel, params);
        comboWheels = new ArrayList<com.a.j>();
    }

    /**
     * Builds the keypad from three parallel arrays: background drawable, view id and click tag
     * share an index, so all three must keep the same length and order. Buttons go left to right
     * and wrap to a new row when the next one would pass the 800-wide panel.
     */
    protected void initKeypad() {
        final int[] keypadRes = new int[]{
                R.drawable.selector_btn_keypad_1, R.drawable.selector_btn_keypad_2,
                R.drawable.selector_btn_keypad_3, R.drawable.selector_btn_keypad_backspace,
                R.drawable.selector_btn_keypad_4, R.drawable.selector_btn_keypad_5,
                R.drawable.selector_btn_keypad_6, R.drawable.selector_btn_keypad_exit,
                R.drawable.selector_btn_keypad_7, R.drawable.selector_btn_keypad_8,
                R.drawable.selector_btn_keypad_9, R.drawable.selector_btn_keypad_enter,
                R.drawable.selector_btn_keypad_00, R.drawable.selector_btn_keypad_0,
                R.drawable.selector_btn_keypad_000};
        int[] buttonIds = new int[] {
                11001, 11002, 11003, 11012, 11004, 11005, 11006, 11013,
                11007, 11008, 11009, 11014, 11010, 11000, 11011};
        // Each value becomes the button's tag, which keypadListener passes as the third result
        // argument.
        final int[] keypadTag = new int[] {
            49, 50, 51, 8, 52, 53, 54, 27, 55, 56, 57, 29, 42, 48, 35
        };
        RelativeLayout.LayoutParams params = null;
        Button button = null;

        keypadLayout = new RelativeLayout(this);
        keypadLayout.setBackgroundResource(R.drawable.bg_keypad);

        int left = 0;
        int top = 5;

        // Layout trace: left grows by 192 per button. After the fourth button, left is 768 and 768
        // + 182 > 800, so left resets to 0 and top grows by 140. That gives rows of 4, 4, 4 and 3
        // buttons, with left margins 20, 212, 404 and 596 and top margins 15, 155, 295 and 435.
        for (int i = 0; i < keypadRes.length; ++i) {
            button = new Button(this);
            button.setBackgroundResource(keypadRes[i]);
            button.setId(buttonIds[i]);
            button.setTag(keypadTag[i]);
            button.setOnClickListener(keypadListener);

            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            params.leftMargin = (int) ((left + 20) * getScale());
            params.topMargin = (int) ((top + 10) * getScale());
            params.width = (int) (182 * getScale());
            // The enter button is 275 tall instead of 135, so it covers two rows (135 + 140). It
            // is the fourth button of the third row, and the last row holds only three buttons,
            // which leaves that column free for it.
            params.height = (int) (((keypadRes[i] == R.drawable.selector_btn_keypad_enter ? 275 : 135) * getScale()));
            left += 192;

            keypadLayout.addView(button, params);
            // The wrap check comes after the button is added, so it decides where the next button
            // goes, not this one.
            if (left + 182 > 800) {
                left = 0;
                top += 140;
            }
        }

        // Same place and size as bottomPanel. The keypad stays invisible until showKeypad.
        RelativeLayout.LayoutParams keypadParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        keypadParams.topMargin = (int) (618 * getScale());
        keypadParams.width = (int) (800 * getScale());
        keypadParams.height = (int) (643 * getScale());
        keypadLayout.setVisibility(View.INVISIBLE);
        rootLayout.addView(keypadLayout, keypadParams);
    }

    /**
     * Enables the keypad buttons and shrinks the scroll view to 451, so it ends at 567, above the
     * keypad's top at 618. It then slides the keypad in from the left and scrolls to the focused
     * row. The 5 is passed to showViewFromLeft and is also the CountDownTimer length in
     * milliseconds.
     */
    protected void showKeypad() {
        int offset = 116;
        int timeout = 5;

        if (!keypadVisible) {
            keypadVisible = true;
            for (int i = 0; i < keypadLayout.getChildCount(); ++i) {
                keypadLayout.getChildAt(i).setEnabled(true);
            }

            scrollParams.topMargin = (int) (offset * getScale());
            scrollParams.height = (int) (451 * getScale());
            scrollView.requestLayout();

            showViewFromLeft(keypadLayout, timeout);

            // The scroll waits for the timer to finish and is then queued on the scroll view, so
            // it runs after this method returns and after the layout request made above.
            new CountDownTimer(timeout, timeout) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    scrollView.post(scrollRunnable);
                }
            }.start();
        }
    }

    /**
     * Undoes showKeypad: disables the keypad buttons so they ignore taps, restores the scroll view
     * to 1084 tall and slides the keypad out to the left. It does not scroll.
     */
    protected void hideKeypad() {
        int offset = 116;
        int timeout = 5;
        if (keypadVisible) {
            keypadVisible = false;
            for (int i = 0; i < keypadLayout.getChildCount(); ++i) {
                keypadLayout.getChildAt(i).setEnabled(false);
            }
            scrollParams.topMargin = (int) (offset * getScale());
            scrollParams.height = (int) (1084 * getScale());
            scrollView.requestLayout();

            hideViewToLeft(keypadLayout, timeout);
        }
    }

    /**
     * Undoes showCombo. It empties the three parallel lists and removes the com.a.j views, so the
     * next showCombo starts from nothing. Every bottom panel child, the two buttons included, is
     * disabled before the panel slides out to the right.
     */
    protected void hideCombo() {
        int offset = 116;
        int timeout = 5;
        if (comboVisible) {
            comboVisible = false;

            selectedValues.clear();
            comboWheels.clear();
            comboOptions.clear();
            comboContainer.removeAllViews();

            for (int i = 0; i < bottomPanel.getChildCount(); ++i) {
                bottomPanel.getChildAt(i).setEnabled(false);
            }

            scrollParams.topMargin = (int) (offset * getScale());
            scrollParams.height = (int) (1084 * getScale());
            scrollView.requestLayout();

            hideViewToRight(bottomPanel, timeout);
        }
    }

    /**
     * Reads the chosen strings from the com.a.j views at the moment of the call: for column i it
     * takes row i of comboOptions at that view's current index. Example: columns [A, B] and [X, Y,
     * Z] at indexes 1 and 0 give [B, X]. The returned list is the shared field, so a later call or
     * hideCombo clears it under any caller still holding it.
     */
    protected ArrayList<String> getSelectedValues() {
        selectedValues.clear();
        for (int i = 0; i< comboWheels.size(); i++)
        {
            com.a.j w = comboWheels.get(i) ;
            selectedValues.add(comboOptions.get(i)[w.getCurrentItem()]);
        }

        return selectedValues;
    }

    /**
     * Opens the panel with every column starting at its first entry.
     */
    protected void showCombo(String title, ArrayList<ArrayList<String>> options) {
        showCombo( title,  options, null);
    }

    /**
     * Builds one com.a.j column per inner option list, each 780 / columnCount wide, fills the info
     * line with title, shrinks the scroll view and slides the panel in. When selectedTxt is given,
     * entry i names column i's starting string. A column with no match, or past the end of
     * selectedTxt, starts at index 0. Nothing happens while the panel is already open.
     */
    protected void showCombo(String title, ArrayList<ArrayList<String>> options, ArrayList<String> selectedTxt) {
        int offset = 116;
        int timeout = 5;
        int weightWidth;

        if (!comboVisible) {
            comboVisible = true;
            comboOptions = new ArrayList<String[]>();
            comboOptions = new ArrayList<String[]>();
            comboWheels.clear();

            for (int i = 0; i < bottomPanel.getChildCount(); ++i) {
                bottomPanel.getChildAt(i).setEnabled(true);
            }

            // Integer division. Example: three columns give 260 each, so left margins 0, 260 and
            // 520; seven columns give 111 each, leaving 3 of the 780 units unused.
            weightWidth = (780 / options.size());

            String[] items = null;
            for (int i = 0; i < options.size(); ++i) {
                ArrayList<String> source = options.get(i);
                items = new String[source.size()];

                 selectedValues = new ArrayList<String>();
                 int iSelect =0;
                // Every entry in the column is compared, so when a string appears twice the later
                // index wins.
                for (int x = 0; x < source.size(); ++x) {
                    items[x] = source.get(x);
                    if(selectedTxt != null)
                    {
                        if(selectedTxt.size() > i)
                        {
                                if (source.get(x).equals(selectedTxt.get(i))) {
                                    iSelect = x;
                                }
                        }
                    }
                    Logger.log("i["+i+"] = " + source.get(x));

                }

                Logger.log("iSelect = " + iSelect);

                comboOptions.add(items);

                // An empty column still adds an empty row to comboOptions, but no view is built
                // for it.
                if (items.length > 0) {
                    com.a.c<String> adapter = new com.a.c<String>(getActivity(), items);
                    adapter.a((int)(50 * getScale()));

                    final com.a.j view = new com.a.j(getActivity());
                    view.setViewAdapter(adapter);
                    // Ids of 50000 plus the column index let wheelListener tell the columns apart
                    // in its report.
                    view.setId(50000 + i);
                    view.setCurrentItem(iSelect);
                    view.a( wheelListener);

                    selectedValues.add(items[iSelect]);
                    comboWheels.add(view);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    // weightWidth is in design units, so it is scaled like every other margin.
                    params.leftMargin = (int)(weightWidth * i * getScale());
                    params.width = (int) (weightWidth * getScale());
                    params.height = (int) (435 * getScale());

                    comboContainer.addView(view, params);

                    infoText.setText(title);
                    bottomPanel.invalidate();
                }
            }

            // The same 451 height as showKeypad, ending above the panel's top at 618.
            scrollParams.topMargin = (int) (offset * getScale());
            scrollParams.height = (int) (451 * getScale());

            showViewFromRight(bottomPanel, timeout);

            // As in showKeypad, the scroll to the focused row waits for the short timer and is
            // then queued on the scroll view.
            new CountDownTimer(timeout, timeout) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    scrollView.post(scrollRunnable);
                }
            }.start();
        }
    }

    protected void addComboItem(ComboItem item) {
        addComboItem(item, false);
    }

    /**
     * Builds a titled row of choice marks for item and appends it at contentOffset. The item is
     * skipped when it is null, has no first option, or its value already names a row. Two or three
     * options fit on one line of 159 units; more than three use a 285-unit block of two lines of
     * three, so options past the sixth are not shown. The views go to a new ChoiceGroup in option
     * order, which is what makes a tapped position match an option number.
     */
    protected void addComboItem(ComboItem item, boolean hidden) {
        ArrayList<View> checkViews = new ArrayList<View>();
        ArrayList<View> textViews = new ArrayList<View>();

        if (item == null) {
            return;
        } else if (item.getFirstOption() == null) {
            return;
        }

        for (LayoutEntry le : layoutEntries ) {
            if (le.getValue() == item.getValue()) {
                return;
            }
        }

        // Row height in design units, set by the option count below. An item with exactly one
        // option matches no branch, so its row keeps height 0 and holds only its title, yet the
        // offset still grows by the 20-unit gap.
        float riskHeight = 0;
        RelativeLayout layout = new RelativeLayout(this);

        TextView title = new TextView(this);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * getScale());
        title.setTextColor(Color.WHITE);
        title.setText(item.getTitle());
        title.setGravity(Gravity.CENTER);
        title.setPadding((int) (5 * getScale()), 0, 0, 0);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) (45 * getScale());
        params.width = (int) (300 * getScale());
        params.height = (int) (55 * getScale());
        layout.addView(title, params);

        // Two options sit at fixed places on one line: marks at left 30 and 380 with top 86, texts
        // at left 73 and 423 with top 75.
        if (item.getOptionCount() == 2) {
            riskHeight += 159;
            layout.setBackgroundResource(R.drawable.bg_combo_group);

            TextView check1 = new TextView(this);

            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            params.leftMargin = (int) (30 * getScale());
            params.topMargin = (int) (86 * getScale());
            params.width = (int) (33 * getScale());
            params.height = (int) (33 * getScale());
            layout.addView(check1, params);
            checkViews.add(check1);

            TextView text1 = new TextView(this);
            text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * getScale());
            text1.setTextColor(Color.BLACK);
            text1.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            text1.setText(item.getFirstOption());
            text1.setPadding((int) (5 * getScale()), 0, 0, 0);

            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            params.leftMargin = (int) (73 * getScale());
            params.topMargin = (int) (75 * getScale());
            params.width = (int) (320 * getScale());
            params.height = (int) (55 * getScale());
            layout.addView(text1, params);
            textViews.add(text1);

            TextView check2 = new TextView(this);

            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            params.leftMargin = (int) (380 * getScale());
            params.topMargin = (int) (86 * getScale());
            params.width = (int) (33 * getScale());
            params.height = (int) (33 * getScale());
            layout.addView(check2, params);
            checkViews.add(check2);

            TextView text2 = new TextView(this);
            text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * getScale());
            text2.setTextColor(Color.BLACK);
            text2.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            text2.setText(item.getSecondOption());
            text2.setPadding((int) (5 * getScale()), 0, 0, 0);

            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            params.leftMargin = (int) (423 * getScale());
            params.topMargin = (int) (75 * getScale());
            params.width = (int) (320 * getScale());
            params.height = (int) (55 * getScale());
            layout.addView(text2, params);
            textViews.add(text2);
        } else if (item.getOptionCount() == 3) {
            riskHeight += 159;
            layout.setBackgroundResource(R.drawable.bg_combo_group);

            // Three options step right by 240: marks at 30, 270 and 510, and texts at 73, 313 and
            // 553.
            for (int i = 0; i < 3; ++i) {
                TextView check = new TextView(this);

                params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                params.leftMargin = (int) ((30 + (i * 240)) * getScale());
                params.topMargin = (int) (86 * getScale());
                params.width = (int) (33 * getScale());
                params.height = (int) (33 * getScale());
                layout.addView(check, params);
                checkViews.add(check);

                TextView text = new TextView(this);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * getScale());
                text.setTextColor(Color.BLACK);
                text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                switch (i) {
                    case 0:
                        text.setText(item.getFirstOption());
                        break;
                    case 1:
                        text.setText(item.getSecondOption());
                        break;
                    case 2:
                        text.setText(item.getThirdOption());
                        break;
                }

                text.setPadding((int) (5 * getScale()), 0, 0, 0);

                params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                params.leftMargin = (int) ((63 + (i * 240) + 10) * getScale());
                params.topMargin = (int) (55 * getScale());
                params.width = (int) (180 * getScale());
                params.height = (int) (85 * getScale());
                layout.addView(text, params);
                textViews.add(text);
            }
        } else if (item.getOptionCount() > 3) {
            riskHeight += 285;
            layout.setBackgroundResource(R.drawable.bg_combo_double_group);
            int topPosition = 0;
            int index =0;
            // index runs from 1 to 6 across both lines. Once the list runs out, getOption(index)
            // returns null and that slot is skipped. Example: five options fill three slots on the
            // first line and two on the second.
            for (int j = 0; j < 2; ++j) {
                for (int i = 0; i < 3; ++i) {
                    index++;
                    final String option = item.getOption(index);
                    if (option == null) {
                        continue;
                    }

                    TextView check1 = new TextView(this);

                    params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                    params.leftMargin = (int) ((i * 240 + 30) * getScale());
                    params.topMargin = (int) ((topPosition + 86) * getScale());
                    params.width = (int) (33 * getScale());
                    params.height = (int) (33 * getScale());
                    layout.addView(check1, params);
                    checkViews.add(check1);

                    TextView text1 = new TextView(this);
                    text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * getScale());
                    text1.setTextColor(Color.BLACK);
                    text1.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    text1.setText(option);
                    text1.setPadding((int) (5 * getScale()), 0, 0, 0);

                    params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                    params.leftMargin = (int) ((i * 240 + 63 + 10) * getScale());
                    params.topMargin = (int) ((topPosition + 55) * getScale());
                    params.width = (int) (180 * getScale());
                    params.height = (int) (85 * getScale());
                    layout.addView(text1, params);
                    textViews.add(text1);
                }

                // The second line starts 122 units lower, putting its marks at 208 and its texts
                // at 177.
                topPosition += 122;
            }
        }

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) (20 * getScale());
        params.topMargin = (int) (contentOffset * getScale());
        params.width = (int) (750 * getScale());
        params.height = (int) (riskHeight * getScale());

        // Example: a two-option row added at offset 15 covers 15 to 174, and the next row starts
        // at 15 + 20 + 159 = 194.
        contentOffset += 20 + riskHeight;
        contentLayout.addView(layout, params);

        layout.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        // The stored top is the offset after the gap, 194 in the example above, and scrollRunnable
        // centers on it.
        layoutEntries.add(new LayoutEntry(layout, item.getValue(), contentOffset));
        comboItems.add(new ChoiceGroup(item, checkViews, textViews));

        // Every added row queues a scroll to the focused row, so the view keeps returning to it as
        // the form grows.
        scrollView.post(scrollRunnable);
        FontHelper.applyDefaultFont(this);
    }

    protected void addMessageItem(MessageItem item) {
        addMessageItem(item, false);
    }

    protected void addMessageItem(MessageItem item, boolean isHidden) {
        addMessageItem(item, isHidden, Color.BLACK);
    }

    /**
     * Appends one message line: a 40 by 40 icon at the left and, 50 units in, text of size 32 in
     * color. The line is 45 tall and the offset grows by 65, which leaves a 20-unit gap. An item
     * whose value already names a row is ignored. No handler is made, so the line reports no taps,
     * and unlike the other add methods it queues no scroll.
     */
    protected void addMessageItem(MessageItem item, boolean isHidden, int color) {
        if (item == null) {
            return;
        }

        RelativeLayout layout = new RelativeLayout(this);

        // This duplicate check runs after a layout has already been created; on a match that
        // layout is dropped without being added.
        for (LayoutEntry le : layoutEntries ) {
            if (le.getValue() == item.getValue()) {
                return;
            }
        }

        TextView icon = new TextView(this);
        // A 0 icon, which comes from an unknown icon type, leaves the icon view blank but still
        // keeps its 40-unit slot.
        if (item.getIconRes() != 0) {
            icon.setBackgroundResource(item.getIconRes());
        }

        RelativeLayout.LayoutParams settingsParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        settingsParams.width = (int) (40 * getScale());
        settingsParams.height = (int) (40 * getScale());
        layout.addView(icon, settingsParams);

        TextView text = new TextView(this);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32 * getScale());
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        text.setText(item.getText());
        text.setTextColor(color);

        settingsParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        settingsParams.leftMargin = (int) (50 * getScale());
        settingsParams.width = (int) (750 * getScale());
        layout.addView(text, settingsParams);

        settingsParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        settingsParams.leftMargin = (int) (35 * getScale());
        settingsParams.topMargin = (int) (contentOffset * getScale());
        settingsParams.width = (int) (750 * getScale());
        settingsParams.height = (int) (45 * getScale());

        contentOffset += 65;

        layout.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
        contentLayout.addView(layout, settingsParams);
        layoutEntries.add(new LayoutEntry(layout, item.getValue(), contentOffset));

        FontHelper.applyDefaultFont(this);
    }

    protected void addInputItem(InputItem item) {
        addInputItem(item, false);
    }

    /**
     * Appends one input row at contentOffset. The label takes the left 230 units and the value
     * view runs from 225 to 735; both are inset 15 from the top and bottom of a 129-tall row. The
     * row is skipped if its id is already used by any row. A handler wires both views to report
     * taps, and a scroll to the focused row is queued.
     */
    protected void addInputItem(InputItem item, boolean isHidden) {
        if (item == null) {
            return;
        }

        for (LayoutEntry le : layoutEntries ) {
            if (le.getValue() == item.getId()) {
                return;
            }
        }
        RelativeLayout.LayoutParams params = null;
        RelativeLayout inputLayout = new RelativeLayout(this);
        inputLayout.setBackgroundResource(R.drawable.bg_input);

        TextView label = new TextView(this);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * getScale());
        label.setTextColor(Color.BLACK);
        label.setGravity(item.getGravity());
        label.setText(item.getLabel());

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.topMargin = (int) (15 * getScale());
        params.bottomMargin = (int) (15 * getScale());
        params.width = (int) (230 * getScale());
        inputLayout.addView(label, params);

        TextView value = new TextView(this);
        value.setTextSize(TypedValue.COMPLEX_UNIT_PX, 38 * getScale());
        value.setGravity(item.getValueGravity());
        value.setText(item.getValue());

        // Without flag 1 the value gets black text on bg_set_input, a background that
        // selectInputItem later swaps. With flag 1 it is drawn in rgb(0, 0, 128) with no input
        // background, and selectInputItem leaves it alone unless it is the focused row.
        if (!Logger.hasFlag(item.getInputLength(), 1)) {
            value.setTextColor(Color.BLACK);
            value.setBackgroundResource(R.drawable.bg_set_input);
        } else {
            value.setTextColor(Color.rgb(0, 0, 128));
        }

        value.setPadding((int) (20 * getScale()), 0, (int) (20 * getScale()), 0);

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.topMargin = (int) (15 * getScale());
        params.bottomMargin = (int) (15 * getScale());
        params.leftMargin = (int) (225 * getScale());
        params.width = (int) (510 * getScale());
        inputLayout.addView(value, params);

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) (20 * getScale());
        params.topMargin = (int) (contentOffset * getScale());
        params.width = (int) (750 * getScale());
        params.height = (int) (129 * getScale());

        // Example: the first row at 15 covers 15 to 144, and the next row starts at 15 + 149 =
        // 164, which is also the top stored in this row's entry.
        contentOffset += 129 + 20;
        contentLayout.addView(inputLayout, params);

        inputLayout.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
        layoutEntries.add(new LayoutEntry(inputLayout, item.getId(), contentOffset));
        // The label is child 0 of the row and the value is child 1; setInputText depends on that
        // order.
        inputItems.add(new InputFieldHandler(item, label, value));
        scrollView.post(scrollRunnable);
        FontHelper.applyDefaultFont(this);
    }

    /**
     * Shows the row with this id and writes text into its child at index 1, which is the value
     * view of an input row and the text of a message row. The InputItem's own value is not
     * changed, so a later refreshInputItem puts the item's stored text back. An unknown id does
     * nothing, and any exception thrown is logged.
     */
    protected void setInputText(int id, String text) {
        try {
            RelativeLayout layout = getEntryLayout(id);
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);

                if (1 < layout.getChildCount()) {
                    ((TextView) layout.getChildAt(1)).setText(text);
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * Returns the InputItem itself, not a copy, so changes made through it appear on screen after
     * refreshInputItem.
     */
    protected InputItem getInputItem(int id) {
        try {
            if (inputItems != null) {
                for (InputFieldHandler item : inputItems) {

                    if (item.getInputItem().getId() == id) {
                        return item.getInputItem();
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }

    /**
     * Returns the live ComboItem. Changes to its selection or options reach the screen only
     * through refreshComboItem.
     */
    protected ComboItem getComboItem(int id) {
        try {

            if (comboItems != null) {
                for (ChoiceGroup item : comboItems) {

                    if (item.getComboItem().getValue() == id) {
                        return item.getComboItem();
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }

    /**
     * GONE leaves the other rows where they are, because each row has its own fixed top margin;
     * the hidden row's space stays empty.
     */
    protected void hideEntry(int id) {
        try {

            RelativeLayout layout = getEntryLayout(id);
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * Reverses hideEntry, and also shows rows that were added hidden.
     */
    protected void showEntry(int id) {
        try {

            RelativeLayout layout = getEntryLayout(id);
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * False for an unknown id, and for rows that are INVISIBLE (as when added hidden) or GONE
     * (after hideEntry).
     */
    protected boolean isEntryVisible(int id) {
        try {

            RelativeLayout layout = getEntryLayout(id);
            if (layout != null) {
                return (layout.getVisibility() == View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.log(e);
        }

        return false;
    }

    /**
     * Returns the layout of the first entry with this id. The add methods' duplicate checks keep
     * it the only one.
     */
    protected RelativeLayout getEntryLayout(int id) {
        try {

            for (LayoutEntry le : layoutEntries) {
                if (le.getValue() == id) {
                    return le.getLayout();
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }

    /**
     * Same search as getEntryLayout, but returns the whole entry, since scrollRunnable needs its
     * stored top.
     */
    protected LayoutEntry getEntry(int id) {
        try {
            for (LayoutEntry le : layoutEntries) {
                if (le.getValue() == id) {
                    return le;
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }

    /**
     * Copies the item's current label and value strings into the row's views, then focuses the
     * row, which highlights it and scrolls to it. Call it after changing an InputItem obtained
     * from getInputItem.
     */
    protected void refreshInputItem(int id) {
        try {

            InputFieldHandler inputField = findInputItem(id);
            if (inputField != null) {
                InputItem item = inputField.getInputItem();
                if (item != null) {
                    ((TextView) inputField.getLabelView()).setText(item.getLabel());
                    ((TextView) inputField.getValueView()).setText(item.getValue());
                }
                selectInputItem(id);
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * Copies the item's option strings into the existing text views by position, then moves the
     * check mark to the item's selected option. Positions that have no view are skipped.
     */
    protected void refreshComboItem(int id) {
        try {

            ChoiceGroup comboField = findComboItem(id);
            if (comboField != null) {
                ComboItem item = comboField.getComboItem();

                View target = null;
                for (int i = 0; i < item.getOptionCount(); ++i) {
                    target = comboField.getOptionView(i + 1);

                    if (target != null) {
                        ((TextView) target).setText(item.getOption(i + 1));
                    }
                }

                comboField.setSelected(item.getSelected());
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * Highlights the value view of the row with this id and makes that row the one scrollRunnable
     * scrolls to. Every other row's value view goes back to bg_set_input, except rows with flag 1,
     * which never had that background. An unknown id just clears every highlight and leaves
     * focusedId unchanged.
     */
    protected void selectInputItem(int id) {
        for (InputFieldHandler inputField : inputItems) {
            if (inputField.getInputItem().getId() == id) {
                inputField.getValueView().setBackgroundResource(R.drawable.bg_set_input_over);
                focusedId = id;

                scrollView.post(scrollRunnable);
            } else {
                if (!Logger.hasFlag(inputField.getInputItem().getInputLength(), 1)) {
                    inputField.getValueView().setBackgroundResource(R.drawable.bg_set_input);
                }
            }
        }
    }

    /**
     * Sets up everything the add and show methods use: the starting offset of 15; then the scroll
     * view, keypad and bottom panel, in that order so the panels are added after the scroll view;
     * then the three row lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentOffset = 15;

        initContentView();
        initKeypad();
        initBottomPanel();

        // The lists are created only here, after the views, so the add methods cannot run before
        // this point.
        inputItems = new ArrayList<InputFieldHandler>();
        comboItems = new ArrayList<InputFormActivity.ChoiceGroup>();
        layoutEntries = new ArrayList<LayoutEntry>();
    }

    /**
     * Empties the lists so they no longer hold views or items once the screen is gone; the fields
     * themselves stay set.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (comboOptions != null) {
            comboOptions.clear();
        }

        if (selectedValues != null) {
            selectedValues.clear();
        }

        if (comboWheels != null) {
            comboWheels.clear();
        }

        if (inputItems != null) {
            inputItems.clear();
        }

        if (comboItems != null) {
            comboItems.clear();
        }

        if (layoutEntries != null) {
            layoutEntries.clear();
        }
    }
}
