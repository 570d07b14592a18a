/*
 * Keeps a view-hierarchy snapshot per activity class and uses it to turn a screen coordinate into
 * a described, matched UI control. scanActivity hands the content root to scheduleScan, whose
 * delayed task checks shouldScan and then walks the tree through traverseViews and createLeaf,
 * storing the leaves in the snapshots map. getUiControl later reads that map: findLeafAt picks the
 * leaf under the point, buildUiElement describes it with each attribute passed through
 * filterAttribute, and matchControl attaches the first matching event tag. A lookup therefore
 * returns null until a scan for that activity class has completed.
 */
package com.teltatec.signalssdk.sdk.layout;

import static com.teltatec.signalssdk.sdk.layout.LayoutAttribute.*;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltatec.signalssdk.collector.PointerManager;
import com.teltatec.signalssdk.collector.Utils;
import com.teltatec.signalssdk.metrics.MetricsCollector;
import com.teltatec.signalssdk.model.config.CallbackHandler;
import com.teltatec.signalssdk.model.element.EventTag;
import com.teltatec.signalssdk.model.element.UIElement;
import com.teltatec.signalssdk.model.element.UIElement.UIElementBuilder;
import com.teltatec.signalssdk.model.element.UiControl;
import com.teltatec.signalssdk.state.ErrorReport;
import com.teltatec.signalssdk.state.SdkState;
import com.teltatec.signalssdk.util.DelayedTaskRunner;
import com.teltatec.signalssdk.util.Logger;
import com.teltatec.signalssdk.util.RemoteLogger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * All tunable values (delays, timeout, rescan interval, ignored screens, attribute filters, event
 * tags) are read from pointerManager's client config on each use, not cached.
 */
public final class LayoutManager {

    @NonNull
    private final PointerManager pointerManager;
    @NonNull
    private final MetricsCollector metricsManager;
    @NonNull
    private final RemoteLogger remoteLogger;
    @NonNull
    private final DelayedTaskRunner eventHandler;
    @NonNull
    private final SdkState sdkState;
    /**
     * Latest snapshot per activity class name. A new scan for the same class replaces the old
     * entry, and this map is the only source findLeafAt reads.
     */
    @NonNull
    private final HashMap<String, LayoutSnapshot> snapshots = new HashMap<>();
    /**
     * Start time of the scan in progress, in elapsedRealtime milliseconds. It is set just before
     * traversal, and every traverseViews call measures the timeout against it.
     */
    private long scanStartTime = 0;

    public LayoutManager(@NonNull PointerManager pointerManager,
                         @NonNull MetricsCollector metricsManager,
                         @NonNull RemoteLogger remoteLogger,
                         @NonNull DelayedTaskRunner eventHandler,
                         @NonNull SdkState sdkState) {
        this.pointerManager = pointerManager;
        this.metricsManager = metricsManager;
        this.remoteLogger = remoteLogger;
        this.eventHandler = eventHandler;
        this.sdkState = sdkState;
    }

    /**
     * Scans only the activity's content root (android.R.id.content). An empty root or a null
     * activity schedules nothing.
     */
    public void scanActivity(@Nullable final Activity activity, @NonNull final ScanSource source) {
        if (activity == null) {
            return;
        }

        try {
            final ViewGroup viewGroup = activity.findViewById(android.R.id.content);
            if (viewGroup != null && viewGroup.getChildCount() > 0) {
                scheduleScan(activity.getClass().getName(), viewGroup, source);
            }

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Returns null when no snapshot exists for the class, no live leaf covers the point, the
     * leaf's view has been collected, or any step throws. isInputType switches findLeafAt to exact
     * top-left matching on EditText views.
     */
    @Nullable
    public UiControl getUiControl(@NonNull final Context context, @NonNull final String activityClassName, final int x, final int y, boolean isInputType) {
        try {
            final LayoutLeaf layoutView = findLeafAt(activityClassName, x, y, isInputType);
            if (layoutView == null) {
                return null;
            }

            final UIElement uiElement = buildUiElement(context, activityClassName, layoutView);
            if (uiElement == null) {
                return null;
            }

            return matchControl(uiElement);

        } catch (Exception e) {
            Logger.error("failed to get UIControl. error: ", e);
            return null;
        }
    }

    /**
     * Scheduling and running are separate: the decision to scan and the traversal both happen when
     * the delayed task runs, so they see the state at that moment rather than at the time of the
     * request.
     */
    private void scheduleScan(@NonNull final String activityClassName,
                              @NonNull final ViewGroup parentView,
                              @NonNull final ScanSource source) {
        try {
            // the scan runs after a delay that depends on the scan source
            eventHandler.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked inside the task, so a snapshot made between scheduling and
                        // running can still cause this scan to be skipped.
                        if (!shouldScan(activityClassName, source)) return;

                        metricsManager.getInteractionTimer().start();

                        final HashSet<LayoutLeaf> leaves = new HashSet<>();
                        // Must be set before traverseViews, which compares elapsed time against
                        // it; without this the timeout check would use a previous scan's start.
                        scanStartTime = SystemClock.elapsedRealtime();
                        traverseViews(new HashMap<String, Integer>(), leaves, parentView, new StringBuilder(), false);
                        // Stored even when traversal stopped early on timeout, so the snapshot may
                        // hold only part of the screen.
                        snapshots.put(activityClassName, new LayoutSnapshot(leaves));

                        metricsManager.getInteractionTimer().stop();

                    } catch (Exception e) {
                        Logger.error("failed to get View Hierarchy", e);
                    }
                }
            }, getScanDelay(source));
        } catch (Exception e) {
            Logger.error("failed to get View Hierarchy", e);
        }
    }

    /**
     * SCROLL scans wait the scroll-specific delay; FRAGMENT, GLOBAL_CHANGE and INIT all use the
     * default delay.
     */
    private long getScanDelay(@NonNull final ScanSource source) {
        if (source == ScanSource.SCROLL) {
            return pointerManager.getClientConfig().getScrollingDelayMillis();
        } else {
            return pointerManager.getClientConfig().getCalcDelayMillis();
        }
    }

    /**
     * Returns false while the SDK is not ready or the screen is excluded. FRAGMENT sources then
     * always scan, and other sources scan only when no snapshot exists or the existing one is too
     * old.
     */
    private boolean shouldScan(@NonNull final String className, @NonNull final ScanSource source) {
        if (!sdkState.isReady()) {
            return false;
        }

        // screens matching the configured exclusion pattern are never scanned
        if (Utils.matchesRegex(className, pointerManager.getClientConfig().getUiBlacklistRegex())) return false;

        // Fragment changes bypass the rescan interval, so a screen whose content was swapped is
        // always rescanned.
        if (source == ScanSource.FRAGMENT) {
            return true;
        }

        final LayoutSnapshot snapshot = snapshots.get(className);
        if (snapshot == null) {
            return true;
        }

        // Strictly greater than the interval. For example, with a 30-second interval, a snapshot
        // 10 000 ms old returns false and one 30 001 ms old returns true.
        return System.currentTimeMillis() - snapshot.getTimestamp()
                > TimeUnit.SECONDS.toMillis(pointerManager.getClientConfig().getCalcIntervalSeconds());
    }

    /**
     * Depth-first walk that adds one leaf per non-container view to layoutLeaves.
     * abstractCounterMap and xPathBuilder are shared by the whole walk, so type indexes follow
     * traversal order across the entire screen.
     */
    private void traverseViews(@NonNull final Map<String, Integer> abstractCounterMap,
                               @NonNull final HashSet<LayoutLeaf> layoutLeaves,
                               @Nullable final View view,
                               @NonNull final StringBuilder xPathBuilder,
                               boolean isInsideScroll) {
        if (view == null) {
            return;
        }

        final long scanContentTimeout = pointerManager.getClientConfig().getMaxTtlMillis();
        // Once the timeout passes, every remaining call returns here without visiting its subtree,
        // and each of those calls sends its own log report.
        if (SystemClock.elapsedRealtime() - scanStartTime >= scanContentTimeout) {
            remoteLogger.sendLog(new ErrorReport(
                null, "scanning view-tree took more than " + scanContentTimeout + "ms.", 8000));
            return;
        }

        try {
            // plain views are recorded as layout leaves; view groups are descended into recursively

            if (!(view instanceof ViewGroup)) {
                // Any view that is not a ViewGroup becomes a leaf, including plain layouts'
                // non-container children such as text and image views.
                final LayoutLeaf layoutLeaf = createLeaf(view, abstractCounterMap, xPathBuilder, isInsideScroll);
                if (layoutLeaf != null) {
                    layoutLeaves.add(layoutLeaf);
                }
                return;
            }

            // Adds this group's segment to the shared path, e.g. a FrameLayout holding a
            // LinearLayout gives "/FrameLayout/LinearLayout" before a child leaf adds its own
            // name; the segment is taken off again once the group's children are done.
            final int parentPathLength = xPathBuilder.length();
            xPathBuilder.append('/').append(view.getClass().getSimpleName());
            final ViewGroup viewGroup = (ViewGroup) view;
            final int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = viewGroup.getChildAt(i);
                // If one of the ancestors is scroll container, all of his children are inside scroll
                // so isInsideScroll for the children should always be true
                traverseViews(abstractCounterMap, layoutLeaves, child, xPathBuilder, isInsideScroll ||
                        viewGroup instanceof ScrollView);
            }
            xPathBuilder.setLength(parentPathLength);
        } catch (Exception e) {
            Logger.error("failed to get View Hierarchy", e);
        }
    }


    /**
     * Builds a leaf from the view's current window position and type. It returns null if any step
     * throws, and the caller then drops the view.
     */
    @Nullable
    private LayoutLeaf createLeaf(@NonNull final View view,
                                  @NonNull final Map<String, Integer> abstractCounterMap,
                                  @NonNull final StringBuilder xPathBuilder,
                                  boolean isInsideScroll) {
        try {
            final int[] xy = new int[2];
            // Fills xy with the view's left and top in window coordinates, which are the values
            // findLeafAt later compares touch points against.
            view.getLocationInWindow(xy);
            final String abstractType = getControlType(view);
            // Called once per leaf, so it advances the per-type counter even for views that end up
            // discarded.
            final Integer positionByAbstractType = nextTypeIndex(abstractType, abstractCounterMap);
            final String xPath = xPathBuilder + "/" + view.getClass().getSimpleName();

            return new LayoutLeaf(
                    xy[0], xy[1], abstractType, positionByAbstractType, xPath, isInsideScroll, new WeakReference<>(view));
        } catch (Exception e) {
            Logger.error("failed to build a view", e);
            return null;
        }
    }

    /**
     * Order matters: RadioButton and CheckBox are Button subclasses, so they must be tested before
     * Button. ImageButton is not a Button and EditText is not either, so each has its own branch.
     */
    @NonNull
    private String getControlType(@NonNull final View view) {
        if (view instanceof ImageButton) {
            return "ImageButton";
        }
        if (view instanceof RadioButton) {
            return "radio";
        }
        if (view instanceof CheckBox) {
            return "checkbox";
        }
        if (view instanceof Button) {
            return "button";
        }
        if (view instanceof EditText) {
            return "input";
        }
        return "view";
    }

    /**
     * Returns a zero-based index per abstract type in traversal order. For example, leaves button,
     * input, button get 0, 0 and 1. The first lookup sees null and starts at 0.
     */
    private int nextTypeIndex(@NonNull final String abstractType,
                              @NonNull final Map<String, Integer> abstractCounterMap) {
        Integer count = abstractCounterMap.get(abstractType);
        final int nextCount = (count == null) ? 0 : count + 1;
        abstractCounterMap.put(abstractType, nextCount);
        return nextCount;
    }

    /**
     * Walks the configured event tags in order and returns the first match's name and value. When
     * nothing matches it still returns a control with null name and value, and it returns null
     * only if an exception is thrown.
     */
    @Nullable
    private UiControl matchControl(@NonNull UIElement uiElement) {
        try {
            for (EventTag eventTag : pointerManager.getClientConfig().getUiControl()) {

                // Tags with neither a name nor a value carry nothing to attach, so they are not
                // tested.
                if (eventTag.getEnrichedData() == null && eventTag.getTagConfig() == null) {
                    continue;
                }

                if (uiElement.matches(eventTag.getUiElement())) {
                    return new UiControl(uiElement, eventTag.getEnrichedData(), eventTag.getTagConfig());
                }
            }

            return new UiControl(uiElement, null, null);

        } catch (Exception e) {
            Logger.error("can't find matching UI Control", e);
            return null;
        }
    }

    /**
     * Returns the first live leaf that fits. HashSet iteration order is unspecified, so when
     * several leaves cover the point, which one is returned is not defined.
     */
    @Nullable
    private LayoutLeaf findLeafAt(@NonNull final String activityClassName,
                                  final int x, final int y, boolean isInputElement) {
        try {
            final LayoutSnapshot snapshot = snapshots.get(activityClassName);
            if (snapshot == null) {
                return null;
            }

            for (LayoutLeaf leaf : snapshot.getLeaves()) {
                // Leaves whose view has been garbage-collected are skipped rather than ending the
                // search.
                final View view = leaf.getView().get();
                if (view == null) {
                    continue;
                }

                // Input lookups require an EditText whose stored top-left equals (x, y) exactly;
                // size is ignored.
                if (isInputElement) {
                    if (view instanceof EditText && leaf.getTopLeftX() == x && leaf.getTopLeftY() == y) {
                        return leaf;
                    }
                } else { // general case
                    // Bounds are inclusive on all sides and use the view's current size. For
                    // example, a leaf at (10, 20) that is 100 wide and 50 high matches x from 10
                    // to 110 and y from 20 to 70.
                    if (leaf.getTopLeftX() <= x && leaf.getTopLeftY() <= y &&
                            x <= leaf.getTopLeftX() + view.getWidth() && y <= leaf.getTopLeftY() + view.getHeight()) {
                        return leaf;
                    }
                }
            }

            return null;

        } catch (Exception e) {
            Logger.error("can't find view", e);
            return null;
        }
    }

    /**
     * Applies the configured filter for one attribute. A null value, or an attribute whose handler
     * is disabled, yields null, which drops the attribute. With no handler, and for non-String
     * values, the value passes through unchanged. Strings are first cut to maxLength when one is
     * set, then passed to Utils.replaceRegex with the handler's regex and "*". Any exception also
     * yields null.
     */
    @Nullable
    private <T> T filterAttribute(@Nullable final T attributeValue, @NonNull final LayoutAttribute type) {
        if (attributeValue == null) {
            return null;
        }

        try {
            final CallbackHandler handler = pointerManager.getClientConfig().getUiElementFilters().get(type.getValue());
            // No configured filter means the attribute is reported as is.
            if (handler == null) {
                return attributeValue;
            } else if (!(handler.getEnabled() != null ? handler.getEnabled() : true)) {
                // a missing enabled flag counts as enabled
                return null;
            }

            // only string values are truncated and masked
            if (!(attributeValue instanceof String)) {
                return attributeValue;
            }

            String filteredValue = (String) attributeValue;
            // A null maxLength skips truncation, but the regex step still runs.
            final Integer maxLength = handler.getMaxLength();
            if (maxLength != null) {
                filteredValue = Utils.truncate(filteredValue, maxLength);
            }

            //noinspection unchecked
            return (T) Utils.replaceRegex(filteredValue, handler.getFilterRegex(), "*");
        } catch (Exception e) {
            Logger.error("something went wrong", e);
            return null;
        }
    }

    /**
     * Returns the entry part of the view's resource name, or an empty string when the view has a
     * negative id or the lookup fails.
     */
    @NonNull
    private String getViewName(@NonNull final Context context, @NonNull final View view) {
        String name = "";
        try {
            final int viewId = view.getId();
            // Views without an id report View.NO_ID (-1), so the check skips the resource lookup
            // for them.
            if (viewId >= 0) {
                // this method might throw Resources.NotFoundException which is an unchecked exception!
                name = context.getResources().getResourceName(viewId);
                // Resource names have the form "package:type/entry", so
                // "com.example:id/login_button" becomes "login_button".
                name = name.substring(name.lastIndexOf("/") + 1);
            }
        } catch (Exception e) {
            Logger.error("failed to get name from view", e);
        }

        return name;
    }

    /**
     * Matches the whole input-type value exactly, so a value combining flags is recognised only if
     * that exact combination is listed here.
     */
    @NonNull
    private String inputTypeName(int inputType) {
        // maps android input type flags to abstract input type names
        switch (inputType) {
            case 3:
                return "phone";
            case 2:
            case 4098:
            case 8194:
                return "numeric";
            case 33:
                return "email";
            case 18:
            case 129:
            case 145:
            case 225:
                return "password";
            case 113:
                return "address";
            // Every value not listed, including unrecognised combinations, is reported as "text".
            default:
                return "text";
        }
    }

    /**
     * Builds the element description from the leaf's stored scan data plus the view's current
     * properties, filtering each attribute through its own key. Optional attributes are set only
     * when they apply. Returns null if the view has been collected.
     */
    @Nullable
    private UIElement buildUiElement(@NonNull final Context context,
                                     @NonNull final String className,
                                     @NonNull final LayoutLeaf layoutLeaf) {
        final View view = layoutLeaf.getView().get();
        if (view == null) {
            return null;
        }

        // The activity class name is reported as the screen, and it can be masked or dropped like
        // any other attribute.
        final String filteredClassName = filterAttribute(className, SCREEN);
        final String filteredAbstractType = filterAttribute(layoutLeaf.getAbstractType(), ABSTRACT_TYPE);
        final String filteredObjectType = filterAttribute(view.getClass().getSimpleName(), OBJECT_TYPE);
        final Integer filteredPosition = filterAttribute(layoutLeaf.getPosition(), POSITION_BY_ABSTRACT_TYPE);
        final String filteredXPath = filterAttribute(layoutLeaf.getXPath(), XPATH);
        final Boolean filteredInsideScroll = filterAttribute(layoutLeaf.getInsideScroll(), IS_INSIDE_SCROLL);
        // Position comes from the scan, while actual height and width below come from the live
        // view, so they can disagree if the layout changed since the scan.
        final Integer filteredTopLeftX = filterAttribute(layoutLeaf.getTopLeftX(), TOP_LEFT_X);
        final Integer filteredTopLeftY = filterAttribute(layoutLeaf.getTopLeftY(), TOP_LEFT_Y);
        final Integer filteredActualHeight = filterAttribute(view.getHeight(), ACTUAL_HEIGHT);
        final Integer filteredActualWidth = filterAttribute(view.getWidth(), ACTUAL_WIDTH);
        final String filteredContentDescription = filterAttribute(Utils.toStringOrNull(view.getContentDescription()), CONTENT_DESCRIPTION);

        final UIElementBuilder builder = UIElement.newBuilder();
        builder
                .setScreen(filteredClassName)
                .setAbstractType(filteredAbstractType)
                .setObjectType(filteredObjectType)
                .setPositionByAbstractType(filteredPosition)
                .setXPath(filteredXPath)
                .setInsideScroll(filteredInsideScroll)
                .setTopLeftX(filteredTopLeftX)
                .setTopLeftY(filteredTopLeftY)
                .setActualHeight(filteredActualHeight)
                .setActualWidth(filteredActualWidth)
                .setContentDescription(filteredContentDescription);

        final String viewName = getViewName(context, view);
        final String filteredViewName = filterAttribute(viewName, ELEMENT_ID);
        builder.setElementId(filteredViewName);

        if (view.getLayoutParams() != null) {
            // These are raw layout-param values, which may be the negative MATCH_PARENT or
            // WRAP_CONTENT constants rather than pixels.
            final Integer filteredWidth = filterAttribute(view.getLayoutParams().width, WIDTH);
            final Integer filteredHeight = filterAttribute(view.getLayoutParams().height, HEIGHT);

            builder
                    .setWidth(filteredWidth)
                    .setHeight(filteredHeight);
        }

        // Only String tags are reported; other tag objects leave the tag unset.
        if (view.getTag() instanceof String) {
            final String tag = filterAttribute((String) view.getTag(), TAG);
            builder.setTag(tag);
        }

        if (view instanceof EditText) {
            final EditText editText = (EditText) view;
            final String inputType = inputTypeName(editText.getInputType());
            final String filteredInputType = filterAttribute(inputType, INPUT_TYPE);
            final String placeholder = filterAttribute(Utils.toStringOrNull(editText.getHint()), PLACEHOLDER);

            builder
                    .setInputType(filteredInputType)
                    .setPlaceholder(placeholder);
        }

        // CheckBox and RadioButton are Button subclasses, so they also receive a button label
        // here.
        if (view instanceof Button) {
            final Button button = (Button) view;
            final String text = Utils.toStringOrNull(button.getText());
            final String buttonLabel = filterAttribute(text, BUTTON_LABEL);

            builder.setButtonLabel(buttonLabel);
        }

        final int sdkVersion = Build.VERSION.SDK_INT;
        // On older API levels the accessibility attributes below are left unset instead of being
        // given a default.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            final boolean accessibilityElement = view.isImportantForAccessibility();
            final Boolean filteredAccessibilityElement = filterAttribute(
                    accessibilityElement, ACCESSIBILITY_ELEMENT);
            builder.setAccessibilityElement(filteredAccessibilityElement);
        }

        if (sdkVersion >= Build.VERSION_CODES.M) {
            final CharSequence ats = view.getAccessibilityClassName();
            final String filteredAts = filterAttribute(Utils.toStringOrNull(ats), ACCESSIBILITY_TYPE);
            builder.setAccessibilityType(filteredAts);
        }

        return builder.build();
    }
}
