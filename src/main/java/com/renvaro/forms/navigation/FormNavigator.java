/*
 * Steps a user through a form structure of branches and blocks. It lays out a window of form
 * elements as controls, validates them before moving forward, and records each window with
 * controls as a history entry so the user can go back. start places the navigator at the root
 * branch or restores the last history entry; advance and saveAndGoBack then move the window. Most
 * moves follow the same order: hide and release the old controls, set the block and index, lay out
 * and show, register value listeners, then refresh the next and previous actions through the
 * FormFragment callback. When a group with its own structure starts, the history is saved and a
 * child navigator over that structure opens, sharing the fragment, callback and control host;
 * while the child exists, advance, cancel and saveAndGoBack go to it, and finishGroup closes it
 * and restores this window. Child creation and item hiding are posted to the main looper, and
 * value changes are revalidated on the UI thread.
 */
package com.renvaro.forms.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import com.renvaro.business.tasks.exceptions.FailedToStoreNavigationHistoryException;
import com.renvaro.logging.Logger;
import com.renvaro.resources.R;
import com.renvaro.forms.controls.ActivityResultListener;
import com.renvaro.forms.controls.Control;
import com.renvaro.forms.controls.RetainedGroupLoader;
import com.renvaro.forms.events.BooleanListener;
import com.renvaro.forms.events.FormItemValueChangedListener;
import com.renvaro.forms.events.TextListener;
import com.renvaro.forms.formelements.FormElement;
import com.renvaro.forms.formelements.IGroupElement;
import com.renvaro.forms.formelements.ItemElement;
import com.renvaro.forms.formelements.ValidatingElement;
import com.renvaro.forms.formelements.utils.ValidationError;
import com.renvaro.forms.formitems.ValuedFormItem;
import com.renvaro.forms.formitems.validators.FormValidationException;
import com.renvaro.forms.rendering.RenderMode;
import com.renvaro.forms.structure.Block;
import com.renvaro.forms.structure.Branch;
import com.renvaro.forms.structure.ChildStructure;
import com.renvaro.forms.structure.FormItem;
import com.renvaro.forms.structure.GroupDefinition;
import com.renvaro.forms.structure.ItemGroup;
import com.renvaro.forms.structure.Structure;
import com.renvaro.services.logging.LogLevel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.w3c.dom.Element;

public class FormNavigator implements FormItemValueChangedListener, TextListener, BooleanListener, ControlRenderer {
    /**
     * Source of the activity for dialogs and value callbacks, and the argument passed to every
     * control's constructor.
     */
    private Fragment fragment;
    /**
     * Receives the next and previous actions after each move and saves the navigation history when
     * a group opens.
     */
    private FormFragment callback;
    private ControlHost controlHost;
    private Structure structure;
    /**
     * Stack of shown windows; it also carries the retained group id, the open item group and the
     * saved history that a child navigator uses.
     */
    private NavigationHistory state;
    /**
     * Read once from the history at construction and applied to every control this navigator lays
     * out.
     */
    private RenderMode renderMode;
    /**
     * Inclusive start of the current window in elements.
     */
    private int firstIndex;
    /**
     * Inclusive end of the current window; -1 until the first layout, which hasCurrentPosition
     * relies on.
     */
    private int lastIndex = -1;
    /**
     * Number of layout passes per window; with 1, a window ends at its first column break, page
     * break or the block end.
     */
    private int pagesPerView = 1;
    private boolean readOnly;
    /**
     * True while the current window holds at least one created and shown control; hideItems resets
     * it.
     */
    private boolean itemsVisible;
    private List<FormElement> elements;
    private Branch branch;
    private Block block;
    /**
     * Set by layoutItems when the window reached the end of the block's elements without a break;
     * setBlock clears it.
     */
    private boolean atBlockEnd;
    private boolean disposed;
    /**
     * Navigator that opened this one as a child, or null at the top level; isInGroup and
     * isAtGroupEnd test it.
     */
    private FormNavigator parent;
    /**
     * Open child navigator for a group; while it is non-null, the navigation calls are routed to
     * it.
     */
    private FormNavigator childNavigator;

    /**
     * Copy-on-write sets, so a listener can add or remove itself during notification and the same
     * listener is held only once.
     */
    public Collection<ItemGroupCompleteListener> groupListeners = new CopyOnWriteArraySet<>();
    public Collection<ItemGroupCancelListener> cancelListeners = new CopyOnWriteArraySet<>();

    public boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * Only stores the collaborators; nothing is laid out or registered until start is called.
     */
    public FormNavigator(Fragment fragment, FormFragment callback, Structure structure, ControlHost controlHost, NavigationHistory state, boolean readOnly, FormNavigator parent) {
        this.fragment = fragment;
        this.callback = callback;
        this.controlHost = controlHost;
        this.structure = structure;
        this.state = state;
        this.renderMode = state.getRenderMode();
        this.readOnly = readOnly;
        this.parent = parent;
    }

    /**
     * Can run again on a started navigator (the cancel dialog's No button does this on the child),
     * so the shown items are hidden and the old block listener is dropped first.
     */
    public void start() {
        hideItems();
        if (this.block != null) {
            this.block.unregisterNextBlockChangedListener(this);
        }
        // Move the navigation to the appropriate position
        if (this.state.isEmpty()) {
            enterBranch(structure.getRootBranch());
        } else {
            HistoryEntry entry = this.state.getCurrent();
            try {
                branch = structure.findBranch(entry.getBranchName());
                // The entry's index becomes firstIndex; lastIndex is recomputed by the layout.
                setBlock(branch.getBlock(entry.getBlockName()), entry.getIndex());
                layoutAndShow();
            } catch (IllegalArgumentException ex) {
                // When the stored branch or block lookup throws IllegalArgumentException, the
                // whole history is discarded and navigation restarts at the root branch.
                state.clear();
                enterBranch(structure.getRootBranch());
            }
        }
        updateNavigation();
        // A retained group is loaded on a background thread after the items have been laid out,
        // because loadRetainedGroup searches the current elements.
        if (this.state.getRetainedGroupId() != null && !this.state.getRetainedGroupId().equals("")) {
            ExecutorService pool = Executors.newSingleThreadExecutor();
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    loadRetainedGroup();
                }
            });
            // The pool's thread ends once the load has run.
            pool.shutdown();
        }
    }

    /**
     * Runs on the worker thread started by onGroupStart. It reuses the saved history kept in state
     * and creates it on first use, so the history stays in place until finishGroup clears it. The
     * group is started on the child structure and put into editing only when both this navigator
     * and the group are editable. Only the construction and start of the child navigator are
     * posted to the main thread.
     */
    private void openChildForm(final ChildStructure childStructure, final ItemGroup group) {


        NavigationHistory savedHistory;
        if (state.getSavedHistory() == null) {
            savedHistory = new NavigationHistory();
            state.setSavedHistory(savedHistory);
        } else {
            savedHistory = state.getSavedHistory();
        }
        childStructure.startGroup(group);

        boolean childReadOnly = (readOnly || !group.isEditable());
        if (!childReadOnly) {
            group.beginEditing();
        }

        // Final copies, because the anonymous Runnable can capture only effectively final locals.
        final NavigationHistory history = savedHistory;
        final boolean readOnlyChild = childReadOnly;

        // Create the child navigator on the UI thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The child shares the fragment, callback and control host, takes this navigator
                // as its parent and runs on the saved history.
                FormNavigator.this.childNavigator = new FormNavigator(FormNavigator.this.fragment, FormNavigator.this.callback, childStructure, FormNavigator.this.controlHost, history, readOnlyChild, FormNavigator.this);
                FormNavigator.this.childNavigator.start();
            }
        });
    }

    /**
     * Places the window at the start of the branch's first block and prepares the branch when
     * editable. A window with controls is pushed to history. An empty window at the branch end is
     * pushed as well; any other empty window is skipped by moveToNextItem, which pushes the first
     * window that has controls.
     */
    private void enterBranch(Branch newBranch) {
        setBlock(newBranch.getFirstBlock(), 0);
        if (!readOnly) {
            newBranch.prepare();
        }
        layoutAndShow();
        if (itemsVisible) {
            HistoryEntry entry = new HistoryEntry(this.branch.getName(), this.block.getName(), this.firstIndex, this.lastIndex);
            this.state.push(entry);
        } else {
            if (isAtBranchEnd()) {
                HistoryEntry entry = new HistoryEntry(this.branch.getName(), this.block.getName(), this.firstIndex, this.lastIndex);
                this.state.push(entry);
            } else {
                moveToNextItem();
            }
        }
    }

    /**
     * Returns true when the move was handled. With a child open, the call goes to the child. When
     * the child cannot move further, the group's edits are completed if the group is editable,
     * group listeners are told, and the child is closed. Otherwise, an editable shown window is
     * saved and validated first, so a FormValidationException leaves the window in place. Because
     * moveToNextItem always reports true, false means only that the form end was reached.
     */
    public boolean advance() {
        if (this.childNavigator != null) {
            if (!this.childNavigator.advance()) {
                ItemGroup group = this.state.getItemGroup();
                if (!this.readOnly && group.isEditable()) {
                    group.completeEditing();
                }
                for (ItemGroupCompleteListener listener : groupListeners) {
                    listener.onItemGroupComplete();
                }
                finishGroup();
            }
            return true;
        } else {
            if (!this.readOnly) {
                if (this.itemsVisible) {
                    validateAll();
                }
            }

            // At the form end nothing moves and the current window stays shown.
            if (!isAtFormEnd()) {
                // The old controls are released before moveToNextItem creates new ones; the
                // indices it reads are left unchanged by hideItems.
                hideItems();
                if (moveToNextItem()) {
                    updateNavigation();
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * At the branch end, the branch is marked complete when editable and navigation returns to the
     * parent branch at its history position; that entry is already on the stack, so it is not
     * pushed again. Otherwise the window moves on, and windows without controls are skipped by
     * recursion until one with controls is found and pushed. Example: lastIndex 4 inside the block
     * gives firstIndex 5.
     */
    private boolean moveToNextItem() {
        if (isAtBranchEnd()) {
            if (!this.readOnly) {
                this.branch.markComplete();
            }
            advanceBranch();
            layoutAndShow();
        } else {
            // Must run while firstIndex and lastIndex still describe the old window, because
            // unregistering walks that range.
            unregisterValueListeners();
            if (this.atBlockEnd) {
                // The last layout reached the end of the block, so the next block starts from
                // index 0.
                setBlock(this.block.getNextBlock(), 0);
            } else {
                this.firstIndex = this.lastIndex + 1;
            }
            layoutAndShow();
            if (!itemsVisible) {
                return moveToNextItem();
            } else {
                HistoryEntry entry = new HistoryEntry(this.branch.getName(), this.block.getName(), this.firstIndex, this.lastIndex);
                this.state.push(entry);
            }
        }
        return true;
    }

    /**
     * Acts only while a child is open. A read-only child closes at once, and an editable one is
     * closed only after the user confirms. Either way, cancel listeners are told, the group's
     * edits are cancelled when this navigator and the group are editable, and finishGroup restores
     * this window.
     */
    public void cancel() {
        if (this.childNavigator != null) {
            if (this.childNavigator.isReadOnly()) {
                for (ItemGroupCancelListener listener : this.cancelListeners) {
                    listener.onItemGroupCancelled();
                }
                ItemGroup group = this.state.getItemGroup();
                if (!this.readOnly) {
                    if (group.isEditable()) {
                        group.cancelEditing();
                    }
                }
                finishGroup();
            } else {
                // The dialog cannot be dismissed without an answer; No calls start on the child
                // again, which lays out its current history entry anew.
                ContextThemeWrapper activity = new ContextThemeWrapper(this.fragment.getActivity(), android.R.style.Theme_Holo_Dialog);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Are you sure you wish to cancel the editing of this item?").setPositiveButton(R.string.dialog_yes_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (ItemGroupCancelListener listener : FormNavigator.this.cancelListeners) {
                            listener.onItemGroupCancelled();
                        }
                        ItemGroup group = FormNavigator.this.state.getItemGroup();
                        if (!FormNavigator.this.readOnly) {
                            if (group.isEditable()) {
                                group.cancelEditing();
                            }
                        }
                        finishGroup();
                    }
                }).setNegativeButton(R.string.dialog_no_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FormNavigator.this.childNavigator.start();
                    }
                }).setCancelable(false);
                builder.show();
            }
        }
    }

    @Override
    public void onGroupStart(final String groupId, final ItemGroup group) {
        final ChildStructure childStructure = group.getDefinition().getGroup();
        if (childStructure != null) {
            this.state.setRetainedGroupId(groupId);
            this.state.setItemGroup(group);
            try {
                this.callback.saveNavigationHistory();
            } catch (FailedToStoreNavigationHistoryException e) {
                Logger.log(LogLevel.Error, e);
            }
            // Hide the current items on the UI thread
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FormNavigator.this.hideItems();
                    // Start the child form on a new thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FormNavigator.this.openChildForm(childStructure, group);
                        }
                    }).start();
                }
            });
        }
    }

    @Override
    public void jumpTo(String name) {
        if (hasCurrentPosition()) {
            Branch target = this.branch.findChildBranch(name);
            if (target != null) {
                hideItems();
                enterBranch(target);
                updateNavigation();
            }
        }
    }

    /**
     * Disposes the child before releasing its structure, then clears the group id, group and saved
     * history from the history. It then lays this navigator out again at its current history
     * entry, because onGroupStart hid the window.
     */
    private void finishGroup() {
        HistoryEntry entry = this.state.getCurrent();
        this.childNavigator.dispose();
        this.childNavigator.releaseStructure();
        this.childNavigator = null;
        this.state.setRetainedGroupId(null);
        this.state.setItemGroup(null);
        this.state.setSavedHistory(null);
        setBlock(this.branch.getBlock(entry.getBlockName()), entry.getIndex());
        layoutAndShow();
        updateNavigation();
    }

    /**
     * Pops entries until the current one belongs to another branch, then moves to the parent
     * branch at that entry's block and index. Example: with [root/A/0, sub/B/0, sub/B/3] on branch
     * sub, it pops sub/B/3 and sub/B/0 and stops at root/A/0, which stays on the stack.
     */
    private void advanceBranch() {
        HistoryEntry entry;
        // Pop every history entry that belongs to the current branch
        do {
            this.state.pop();
            entry = this.state.getCurrent();
        } while (entry.getBranchName().equals(this.branch.getName()));

        this.branch = this.branch.getParent();
        setBlock(this.branch.getBlock(entry.getBlockName()), entry.getIndex());
    }

    /**
     * Moves the block listeners from the old block to the new one and takes the branch from the
     * block itself, so a block from another branch also switches the branch. atBlockEnd is reset,
     * but lastIndex keeps its old value until the next layout.
     */
    private void setBlock(Block newBlock, int newIndex) {
        if (this.block != null) {
            this.block.unregisterNextBlockChangedListener(this);
            this.block.unregisterPreventNavigationBackChangedListener(this);
        }
        this.block = newBlock;
        this.branch = this.block.getBranch();
        // Must run before elements and firstIndex change, because it walks the old window's
        // elements.
        unregisterValueListeners();
        this.elements = this.block.getElements();
        this.block.registerNextBlockChangedListener(this);
        this.block.registerPreventNavigationBackChangedListener(this);
        this.firstIndex = newIndex;
        this.atBlockEnd = false;
    }

    @Override
    public void onTextChanged(String text) {
        updateEndState();
    }

    @Override
    public void onChanged(boolean isChecked) {
        updateNavigationState();
    }

    /**
     * Saves the focused value, then goes back one step. With a child open that is cancelable, the
     * child is closed as cancel does it; otherwise the child is asked to go back itself. Without a
     * child, the top entry is popped and the window moves to the new top. Within the same block
     * only the index changes, another block of the same branch is set, and an entry of another
     * branch means returning to the parent branch.
     */
    public void saveAndGoBack() {
        saveValue();
        if (this.childNavigator != null) {
            if (this.childNavigator.isCancelable()) {
                if (this.childNavigator.isReadOnly()) {
                    for (ItemGroupCancelListener listener : cancelListeners) {
                        listener.onItemGroupCancelled();
                    }
                    ItemGroup group = this.state.getItemGroup();
                    if (!this.readOnly) {
                        if (group.isEditable()) {
                            group.cancelEditing();
                        }
                    }
                    finishGroup();
                } else {
                    ContextThemeWrapper activity = new ContextThemeWrapper(this.fragment.getActivity(), android.R.style.Theme_Holo_Dialog);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("Are you sure you wish to cancel the editing of this item?").setPositiveButton(R.string.dialog_yes_button_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (ItemGroupCancelListener listener : FormNavigator.this.cancelListeners) {
                                listener.onItemGroupCancelled();
                            }
                            ItemGroup group = FormNavigator.this.state.getItemGroup();
                            if (!FormNavigator.this.readOnly) {
                                if (group.isEditable()) {
                                    group.cancelEditing();
                                }
                            }
                            finishGroup();
                        }
                    }).setNegativeButton(R.string.dialog_no_button_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FormNavigator.this.childNavigator.start();
                        }
                    }).setCancelable(false);
                    builder.show();
                }
            } else {
                this.childNavigator.saveAndGoBack();
            }
        } else {
            this.hideItems();

            this.state.pop();
            HistoryEntry entry = state.getCurrent();

            if (this.branch.getName().equals(entry.getBranchName())) {
                if (this.block.getName().equals(entry.getBlockName())) {
                    unregisterValueListeners();
                    // Listeners are dropped before firstIndex changes, because unregistering uses
                    // the current range.
                    this.firstIndex = entry.getIndex();
                } else {
                    setBlock(this.branch.getBlock(entry.getBlockName()), entry.getIndex());
                }
            } else {
                this.branch = this.branch.getParent();
                setBlock(this.branch.getBlock(entry.getBlockName()), entry.getIndex());
            }
            layoutAndShow();
            updateNavigation();
        }
    }

    /**
     * Saves only the focused element, and only in an editable navigator whose window is laid out
     * and shown; nothing is saved when no element in the window has focus.
     */
    public void saveValue() {
        if (this.hasCurrentPosition()) {
            if (!this.readOnly) {
                if (this.itemsVisible) {
                    ValidatingElement focused = (ValidatingElement) this.findFocusedItem();
                    if (focused != null) {
                        focused.saveValue();
                    }
                }
            }
        }
    }

    /**
     * False until layoutItems sets lastIndex. It is also false after a layout from index 0 that
     * found no elements, since lastIndex is then -1.
     */
    private boolean hasCurrentPosition() {
        return this.lastIndex >= 0;
    }

    @Override
    public void onFormItemValueChanged(final FormItem item, final Object value) {
        Activity activity = this.fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        revalidate(item);
                    } catch (FormValidationException ex) {
                    }
                }
            });
        }
    }

    /**
     * Creates controls for the window starting at firstIndex and sets lastIndex to the last
     * element consumed. Layout elements are consumed without a control; page and column breaks end
     * a pass, and hidden ones do not. Example: [item, item, ColumnBreak, item] from index 0 with
     * one page per view gives controls for 0 and 1, lastIndex 2 and atBlockEnd false, so the next
     * window starts at 3.
     */
    private void layoutItems() {
        int index = this.firstIndex;
        this.atBlockEnd = false;
        FormNavigator.BreakType breakType = BreakType.NoBreak;
        int itemsShown = 0;
        int page = 0;

        while (page < this.pagesPerView && !this.atBlockEnd && breakType != BreakType.PageBreak) {
            breakType = BreakType.NoBreak;

            while (index < this.elements.size() && breakType == BreakType.NoBreak) {
                if (this.elements.get(index) instanceof LayoutElement) {
                    LayoutElement layoutElement = (LayoutElement) this.elements.get(index);
                    // Any other layout type leaves breakType unchanged, and inside this loop it is
                    // always NoBreak.
                    breakType = layoutElement.getLayoutType() == LayoutType.PageBreak ? BreakType.PageBreak : (layoutElement.getLayoutType() == LayoutType.ColumnBreak ? BreakType.ColumnBreak : (layoutElement.getLayoutType() == LayoutType.Hidden ? BreakType.NoBreak : breakType));
                    ++index;
                } else {
                    Control control = createControl(this.elements.get(index).getControlType());
                    this.elements.get(index).setControl(control, this.renderMode);
                    // A read-only navigator makes every control it creates read-only.
                    if (this.readOnly) {
                        control.setReadOnly(true);
                    }
                    ++index;
                    ++itemsShown;
                }
            }

            // The inner pass ran out of elements without a break, so the block is exhausted.
            if (breakType == BreakType.NoBreak) {
                this.atBlockEnd = true;
            }

            ++page;
        }

        this.lastIndex = index - 1;
        // Only real controls count, so a window made only of layout elements is treated as empty
        // and skipped.
        this.itemsVisible = itemsShown > 0;
    }

    /**
     * The element is detached first; the host is touched only when a control was attached.
     */
    private void releaseControl(FormElement element) {
        Control control = element.getControl();
        element.clearControl();
        if (control != null) {
            this.controlHost.removeControl(control);
        }
    }

    /**
     * Each control class needs a constructor that takes a Fragment, found by reflection, and any
     * reflective failure is rethrown unchecked. The control is initialised and hidden before the
     * host receives it. Controls that listen for retained groups get this navigator as their
     * renderer.
     */
    private Control createControl(Class<?> controlClass) {
        try {
            Constructor<?> constructor = controlClass.getDeclaredConstructor(Fragment.class);
            Control control = (Control) constructor.newInstance(fragment);
            control.initialise();
            control.hide();
            this.controlHost.addControl(control);
            if (control instanceof RetainedGroupListener) {
                ((RetainedGroupListener) control).setRenderer(this);
            }
            return control;
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        } catch (InstantiationException ex) {
            throw new RuntimeException(ex);
        } catch (NoSuchMethodException ex) {
            throw new RuntimeException(ex);
        } catch (InvocationTargetException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Value listeners are registered even when nothing is shown, which matches the unregister done
     * before each index change.
     */
    private void layoutAndShow() {
        layoutItems();
        if (this.itemsVisible) {
            showItems();
        }
        registerValueListeners();
    }

    /**
     * Runs on the worker thread started from start. It finds the group element whose id equals the
     * retained group id and builds a new group for its definition. Saved state is restored when
     * there is some, then the group is recorded in history and handed to the element's control,
     * which must be a RetainedGroupLoader. Only the first match is used.
     */
    private void loadRetainedGroup() {
        for (FormElement element : this.elements) {
            if (element instanceof IGroupElement) {
                // Throws if the retained group id is null; start only calls this when the id is
                // non-empty.
                if (((IGroupElement) element).getId().equals(this.state.getRetainedGroupId().toString())) {
                    ItemGroup group = new ItemGroup((GroupDefinition) ((IGroupElement) element).getItem(), false);
                    Element retainedState = this.state.getRetainedState();
                    if (retainedState != null) {
                        group.loadState(retainedState);
                    }

                    this.state.setItemGroup(group);
                    ((RetainedGroupLoader) element.getControl()).loadRetainedGroup(group);
                    break;
                }
            }
        }
    }

    private void hideItems() {
        // Locks the navigator while the window is released; the itemsVisible check makes a
        // repeated call do nothing.
        synchronized (this) {
            if (this.itemsVisible) {
                for (int index = this.firstIndex; index <= this.lastIndex; ++index) {
                    this.elements.get(index).hide();
                    this.releaseControl(this.elements.get(index));
                }
                this.itemsVisible = false;
            }
        }
    }

    /**
     * Only child structures are released; any other structure is left as it is.
     */
    private void releaseStructure() {
        if (this.structure instanceof ChildStructure) {
            ChildStructure childStructure = (ChildStructure) this.structure;
            childStructure.release();
        }
    }

    /**
     * Shows every element in the window and focuses only the first one that accepts focus.
     */
    private void showItems() {
        boolean focused = false;
        int index = this.firstIndex;

        while (index <= this.lastIndex) {
            this.elements.get(index).show();
            if (!focused && this.elements.get(index).canReceiveFocus()) {
                this.elements.get(index).focus();
                focused = true;
            }

            ++index;
        }
    }

    /**
     * Returns the first focused element in the window, or null when none has focus.
     */
    private FormElement findFocusedItem() {
        int index = this.firstIndex;

        while (index <= this.lastIndex) {
            if (this.elements.get(index).isFocused()) {
                return this.elements.get(index);
            }

            ++index;
        }
        return null;
    }

    /**
     * Only items that carry values get this navigator as a listener; elements is null before the
     * first setBlock.
     */
    private void registerValueListeners() {
        if (this.elements != null) {
            for (int index = this.firstIndex; index <= this.lastIndex; ++index) {
                if (this.elements.get(index) instanceof ItemElement) {
                    FormItem item = ((ItemElement) this.elements.get(index)).getItem();
                    if (item instanceof ValuedFormItem) {
                        ((ValuedFormItem) item).registerFormItemValueChangedListener(this);
                    }
                }
            }
        }
    }

    /**
     * Must walk the same range that was registered, so callers run it before elements or
     * firstIndex change.
     */
    private void unregisterValueListeners() {
        if (this.elements != null) {
            for (int index = this.firstIndex; index <= this.lastIndex; ++index) {
                if (this.elements.get(index) instanceof ItemElement) {
                    FormItem item = ((ItemElement) this.elements.get(index)).getItem();
                    if (item instanceof ValuedFormItem) {
                        ((ValuedFormItem) item).unregisterFormItemValueChangedListener(this);
                    }
                }
            }
        }
    }

    /**
     * Validates only the window element whose item is the changed item, compared by identity.
     */
    private void revalidate(FormItem item) {
        if (this.elements != null) {
            for (int index = this.firstIndex; index <= this.lastIndex; ++index) {
                if (this.elements.get(index) instanceof ItemElement) {
                    List<ValidationError> errors = new ArrayList<>();
                    ItemElement itemElement = (ItemElement) this.elements.get(index);
                    if (itemElement.getItem() == item && itemElement instanceof ValidatingElement) {
                        ((ValidatingElement) itemElement).validate(errors);
                    }
                }
            }
        }
    }

    /**
     * Saves the focused value first so that validation sees it. Errors are collected from every
     * validating element in the window, and all of them are thrown together, which stops advance
     * before it moves.
     */
    private void validateAll() {
        this.saveValue();
        List<ValidationError> errors = new ArrayList<>();

        for (int index = this.firstIndex; index <= this.lastIndex; ++index) {
            if (this.elements.get(index) instanceof ValidatingElement) {
                ((ValidatingElement) this.elements.get(index)).validate(errors);
            }
        }

        if (errors.size() > 0) {
            throw new FormValidationException(errors);
        }
    }

    private void updateNavigation() {
        this.updateEndState();
        this.updateNavigationState();
    }

    private void updateNavigationState() {
        // Inside a group, a read-only group at its end reports StartAndEndOfReadOnlyGroup;
        // otherwise StartOfGroup.
        if (this.isInGroup()) {
            if (this.isAtGroupEnd() && this.readOnly) {
                this.callback.updatePreviousAction(PreviousAction.StartAndEndOfReadOnlyGroup);
            } else {
                this.callback.updatePreviousAction(PreviousAction.StartOfGroup);
            }
        } else {
            // Moving back is allowed only in a top-level navigation past its first page, whose
            // block does not prevent it.
            this.callback.updatePreviousAction(!this.state.isSubNavigation() && !this.block.getPreventNavigationBack() && this.state.size() > 1 ? PreviousAction.Navigate : PreviousAction.StartOfForm);
        }
    }

    private void updateEndState() {
        // The cases are checked from most to least specific. Example: a child navigator at its
        // form end reports EndOfGroup and never EndOfForm.
        if (this.isAtGroupEnd()) {
            this.callback.updateNextAction(NextAction.EndOfGroup);
        } else if (isAtFormEnd()) {
            this.callback.updateNextAction(this.readOnly ? NextAction.EndOfReadOnlyForm : NextAction.EndOfForm);
        } else if (this.isAtBranchEnd()) {
            this.callback.updateNextAction(NextAction.EndOfBranch);
        } else {
            this.callback.updateNextAction(NextAction.Navigate);
        }
    }

    // "[End]" as the next block name marks the last block of a branch
    private boolean isAtBranchEnd() {
        // Before the layout reaches the block end this is false, and the next block name is not
        // read.
        return this.atBlockEnd ? this.block.getNextBlockName().equals("[End]") : false;
    }

    private boolean isAtFormEnd() {
        return this.isAtBranchEnd() && this.branch.isAtEnd();
    }

    private boolean isCancelable() {
        // A navigator running on a sub-navigation history can be cancelled.
        return this.state.isSubNavigation();
    }

    private boolean isInGroup() {
        return this.parent != null && this.isCancelable();
    }

    private boolean isAtGroupEnd() {
        return this.parent != null && this.isAtFormEnd();
    }

    /**
     * Only true has an effect: listeners are removed, the window is hidden and the block listeners
     * are dropped. Passing false leaves the navigator unchanged.
     */
    protected void setDisposed(boolean disposed) {
        if (disposed) {
            this.unregisterValueListeners();
            this.hideItems();
            if (this.block != null) {
                this.block.unregisterNextBlockChangedListener(this);
                this.block.unregisterPreventNavigationBackChangedListener(this);
            }
            this.disposed = true;
        }
    }

    public void dispose() {
        // A second call does nothing.
        if (!this.disposed) {
            this.setDisposed(true);
        }
    }

    public boolean hasChildNavigator() {
        return this.childNavigator != null;
    }

    @Override
    public void addGroupListener(ItemGroupCompleteListener listener) {
        this.groupListeners.add(listener);
    }

    @Override
    public void removeGroupListener(ItemGroupCompleteListener listener) {
        this.groupListeners.remove(listener);
    }

    @Override
    public void addCancelListener(ItemGroupCancelListener listener) {
        this.cancelListeners.add(listener);
    }

    @Override
    public void removeCancelListener(ItemGroupCancelListener listener) {
        this.cancelListeners.remove(listener);
    }

    /**
     * Searches the controls of every element in the current block, not just the window, and then
     * the child navigator's controls. Returns null when neither has an activity result control
     * with the given element id.
     */
    public ActivityResultListener findControl(String elementId) {
        for (FormElement element : this.elements) {
            if (element.getControl() instanceof ActivityResultListener) {
                ActivityResultListener control = (ActivityResultListener) element.getControl();
                if (elementId.equals(control.getElementId())) {
                    return control;
                }
            }
        }
        if (this.childNavigator != null) {
            return this.childNavigator.findControl(elementId);
        }

        return null;
    }

    /**
     * Outcome of a layout pass; NoBreak at the end of a pass means the block's elements ran out.
     */
    private enum BreakType {
        NoBreak,
        ColumnBreak,
        PageBreak
    }
}
