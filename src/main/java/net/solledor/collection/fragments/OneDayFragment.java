/*
 * Android fragment that shows one day's timeline of geo activities (paths and stay points) fetched
 * asynchronously from the SolleDor singleton, and, when that day is today, up to three predicted
 * next locations drawn beside a CanvasView. onCreate fixes the day from the offset argument and
 * fills the mode icon map, onResume asks for the day's activities, and receiveGeoActivities builds
 * one row per activity and may request predictions, whose names setName and receiveGeoLocName fill
 * in before redrawing. Tapping a row's type bar starts an edit: a mode picker for paths, or a name
 * or suggestion dialog for stay points; each edit shows progressDialog and its callback reloads
 * the day. The dialogs and callbacks share date, selectedStayPoint, arGeoPrediction,
 * progressDialog and widthPosition as fields instead of passing them along.
 */
package net.solledor.collection.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.solledor.collection.R;
import net.solledor.geolib.SolleDor;
import net.solledor.geolib.types.GeoActivity;
import net.solledor.geolib.types.GeoPrediction;
import net.solledor.geolib.types.GeoRecord;
import net.solledor.geolib.types.GetLocName;
import net.solledor.geolib.types.LocationSuggestion;

import org.json.JSONException;

/**
 * Acts as the receiver for every SolleDor request it makes, so all results, including those of
 * edits, arrive back here as callbacks.
 */
public class  OneDayFragment extends Fragment implements
        SolleDor.GeoActivityReceiver,
        SolleDor.GeoPredictionReceiver, SolleDor.EditGeoActivityReceiver,
        SolleDor.GeoLocNameReceiver, SolleDor.EditFrequentReceiver, SolleDor.GetLocationSuggestions {

    private static final String TAG = "OneDayFragment";

    /**
     * Bundle key for how many days before today the fragment shows; 0 means today, and a missing
     * key also reads as 0 through Bundle.getInt.
     */
    public static final String ARG_DAY_OFFSET = "OneDayFragment.ARG_DAY_OFFSET";
    public static final String ARG_DATE = "OneDayFragment.ARG_DATE";
    /**
     * Default-locale date format used for the header text in tvDate.
     */
    DateFormat dateFormat = DateFormat.getDateInstance();
    private TextView tvDate;
    private TextView tvProblem;
    private TextView tvPermissionsProblem;
    private LinearLayout llGeoActivities;
    private RelativeLayout rlWaitingBar;
    private LinearLayout llGeoPredictions;
    /**
     * The shown day, as a Calendar holding the current time shifted back by dayOffset days; passed
     * to the activity request and to the per-day duration and time methods.
     */
    private Calendar date;
    private int dayOffset;
    /**
     * Pin icon of the newest activity row, kept only when today is shown so setCurrentActivity can
     * refresh it; null otherwise.
     */
    private ImageView latestActImg;
    /**
     * True until the first activity result arrives, so the first onResume always loads even for a
     * past day.
     */
    private boolean needsUpdate = true;
    /**
     * One spinner shared by every edit flow: shown before a request and dismissed in the matching
     * callback or when the request is refused.
     */
    ProgressDialog progressDialog;
    /**
     * Predictions currently on screen, at most three, stored in reverse of the order SolleDor
     * returned them.
     */
    ArrayList<GeoPrediction> arGeoPrediction;
    CanvasView canvasView;
    /**
     * The X offset handed to canvasView, set to 80 dp in pixels while building activity rows.
     */
    float widthPosition;
    /**
     * Receiver given to the stay point edit requests; set to this fragment whenever a stay point
     * row is built.
     */
    public SolleDor.EditFrequentReceiver editFrequentReceiver;
    /**
     * Stay point whose edit dialog is open; read later by the name dialog, the suggestion list and
     * the suggestion callback.
     */
    private GeoActivity selectedStayPoint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the mode map is filled before any view or callback can
        // look up an icon in it.
        initializeMode();
        super.onCreate(savedInstanceState);
        // getArguments must return a Bundle; a fragment created without one fails here.
        dayOffset = getArguments().getInt(ARG_DAY_OFFSET);
        Calendar date = Calendar.getInstance();
        // Calendar.add with a negative offset crosses month and year boundaries, so offset 3 on
        // the 1st of a month lands on a day of the previous month at the same clock time.
        date.add(Calendar.DAY_OF_MONTH, -dayOffset);
        this.date = date;
        arGeoPrediction = new ArrayList<>();

        Log.d(TAG, "OneDayFragment created. Got argument ARG_DAY_OFFSET: " + dayOffset);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the framework attaches the returned view
        // itself.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_one_day, container, false);
        tvDate = (TextView) root.findViewById(R.id.tvDate);
        tvProblem = (TextView) root.findViewById(R.id.tvProblem);
        tvPermissionsProblem = (TextView) root.findViewById(R.id.tvPermissionsProblem);
        // LinkMovementMethod makes the link appended in onResume tappable; the click listener
        // below also lets a tap anywhere on the text request permissions.
        tvPermissionsProblem.setMovementMethod(LinkMovementMethod.getInstance());
        tvPermissionsProblem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SolleDor.requestPermissions(getActivity());
            }
        });
        llGeoPredictions = (LinearLayout) root.findViewById(R.id.llGeoPredictions);
        llGeoActivities = (LinearLayout) root.findViewById(R.id.llGeoActivites);
        rlWaitingBar = (RelativeLayout) root.findViewById(R.id.rlWaitingBar);
        canvasView = (CanvasView) root.findViewById(R.id.signature_canvas);
        // The prediction canvas stays hidden until receiveGeoPrediction has something to draw.
        canvasView.setVisibility(View.GONE);

        // Spinner style and not cancelable, so once shown it stays until code dismisses it after a
        // SolleDor callback.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty message means no permission is missing; otherwise it is shown as HTML with a
        // link so the user can request them again.
        String missingPermsMsg = SolleDor.checkForMissingPermissions(getActivity());
        if (!"".equals(missingPermsMsg)) {
            Log.d(TAG, "Problem with permissions!");
            tvPermissionsProblem.setVisibility(View.VISIBLE);
            missingPermsMsg = missingPermsMsg + " <a href=\"#\">Click Here</a>";
            tvPermissionsProblem.setText(Html.fromHtml(missingPermsMsg));
        } else {
            tvPermissionsProblem.setVisibility(View.GONE);
        }

        // Recomputed on every resume so a fragment for today moves to the new day after midnight;
        // an offset of 1 then points at the new yesterday.
        Calendar today = Calendar.getInstance();
        today.add(Calendar.DAY_OF_MONTH, -dayOffset);
        // The list is reloaded on the first resume, always for today (offset 0), and when the day
        // has moved since the last load.
        if (needsUpdate || dayOffset == 0 || !isSameDay(today, date)) {
            // The fresh Calendar replaces date before loading so the request and the later row
            // texts use the new day.
            date = today;
            rlWaitingBar.setVisibility(View.VISIBLE);
            tvDate.setText(dateFormat.format(date.getTime()));
            updateActivitiesForSetDate();
        }
    }

    /**
     * Updates the icon of the latest activity shown for today, if there is one.
     * @param mainActivity the current activity state
     */
    public void setCurrentActivity(GeoRecord.SolleDorSensorActivity mainActivity) {
        // Does nothing until a row for today has been built, because latestActImg is only set in
        // that case.
        if (latestActImg != null)
        setIconActivity(latestActImg, mainActivity);
    }

    // sets the icon matching the given activity
    public void setIconActivity(ImageView iconReceived, GeoRecord.SolleDorSensorActivity act){
        // The activity's raw name must be one of the keys put into mode by initializeMode,
        // otherwise get returns null and no image can be read.
        iconReceived.setImageResource(mode.get(act.getRawNameActivitySolleDor()).getImage());
    }

    /**
     * Starts the asynchronous load whose result comes back in receiveGeoActivities; onResume and
     * both edit callbacks call it, so every successful edit reloads the whole day.
     */
    private void updateActivitiesForSetDate() {
        tvDate.setText(dateFormat.format(date.getTime()));
        rlWaitingBar.setVisibility(View.VISIBLE);
        /* request Geo activities for the day from SolleDor */
        SolleDor.getSolleDorInstance(getActivity()).getGeoActivities(this, date);
    }

    /**
     * Returns true if the two dates are on the same day ignoring time.
     * throws java.lang.IllegalArgumentException if either date is null
     */
    public static boolean isSameDay(Date date1, Date date2) {
        // The Date overload turns both dates into Calendars in the default time zone and leaves
        // the comparison to the Calendar overload.
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return isSameDay(cal1, cal2);
    }

    /**
     * Returns true if the two calendars are on the same day ignoring time.
     * throws java.lang.IllegalArgumentException if either Calendar is null
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if ((cal1 == null) || (cal2 == null)) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        // Era, year and day of year together identify a calendar day, so 23:59 and 00:01 of
        // consecutive days differ, while times on the same day match whatever the hour.
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }
    /**
     * Converts density-independent pixels to pixels with the 160 dpi baseline; at densityDpi 480,
     * 80 dp gives 80 × 3 = 240 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Compares the given date with the current moment through isSameDay.
     */
    public static boolean isToday(Date date) {
        return isSameDay(date, Calendar.getInstance().getTime());
    }

    @Override
    public void receiveGeoActivities(List<GeoActivity> actList) {
        // Rows are cleared and needsUpdate dropped before any check, so even a failed or empty
        // result counts as loaded and onResume will not reload a past day unless the day changes.
        llGeoActivities.removeAllViews();
        needsUpdate = false;

        // getActivity is null when the fragment has been detached while the request ran; building
        // views then would need a Context it no longer has.
        if (getActivity() == null) {
            Log.w(TAG, "Fragment is no logner valid!");
            return;
        }

        // A null list means the request failed and an empty one means no data; both hide the list
        // and predictions, but they show different messages.
        if (actList == null || actList.size() == 0) {
            Log.e(TAG, "Err. Activities null or empty!");
            llGeoActivities.setVisibility(View.GONE);
            tvProblem.setVisibility(View.VISIBLE);
            if (canvasView != null) {
                llGeoPredictions.removeAllViews();
                canvasView.setLines(0);
                canvasView.invalidate();
                canvasView.setVisibility(View.GONE);
            }
            if (actList == null) {
                tvProblem.setText(getString(R.string.err_retrieving_geo_act));
                Log.e(TAG, "Err. Activities null!");
            } else {
                tvProblem.setText(getString(R.string.wrn_no_geo_act));
                Log.e(TAG, "Err. Activities empty!");
            }
            rlWaitingBar.setVisibility(View.GONE);

            return;
        }

        tvProblem.setVisibility(View.GONE);
        llGeoActivities.setVisibility(View.VISIBLE);

        // Tracks the stay point with the latest end time, whose location id is used to ask for
        // predictions.
        GeoActivity lastStayPoint = null;
        int aktIndex = actList.size() -1;
        // Walks the list from its last element to its first, so rows are added in that order and
        // the list's last activity is the top row.
        for (int i = aktIndex; i >= 0; i--) {
            final GeoActivity geoAct = actList.get(i);
            if (geoAct.getType() == GeoActivity.Type.STAYPOINT) {
                /* if it's a stay point, check if it is latest */
                if (lastStayPoint == null) {
                    lastStayPoint = geoAct;
                } else {
                    // Only a strictly later end replaces the candidate, so on equal end times the
                    // stay point found first, the one with the higher index, is kept.
                    if (geoAct.getEndTimestamp() - lastStayPoint.getEndTimestamp() > 0) {
                        lastStayPoint = geoAct;
                    }
                }
            }

            View view = LayoutInflater.from(getActivity()).inflate(R.layout.geo_activity_view, llGeoActivities, false);
            TextView tvGeoActStart = (TextView) view.findViewById(R.id.tvGeoActStart);
            TextView tvGeoActEnd = (TextView) view.findViewById(R.id.tvGeoActEnd);
            TextView tvLocationName = (TextView) view.findViewById(R.id.tvLocationName);
            final LinearLayout llTypeBar = (LinearLayout) view.findViewById(R.id.llTypeBar);
            final LinearLayout llGeoActivity = (LinearLayout) view.findViewById(R.id.llGeoActivity);
            final ImageView imgPin = (ImageView) view.findViewById(R.id.imgPin);
            // keep the latest ACT
            if ((i == aktIndex) && isToday(date.getTime())) {
                latestActImg = imgPin;
            }

            // The cast turns the millisecond duration into an int before dividing, which fits for
            // up to one day; dividing by 1000, 60 and 3 gives one dp per three minutes, so 2 h =
            // 7,200,000 ms → 120 min → 40 dp and 6 h → 120 dp.
            int time = (int)geoAct.getDurationInDay(date) / 1000 / 60 / 3;
            // Rows under 40 dp are raised to 40 dp so short activities still have room for their
            // times and name.
            if (time < 40) {
                time = 40;
            }
            ViewGroup.LayoutParams viewParam = llGeoActivity.getLayoutParams();
            // Converts the row height from dp to pixels for the current screen density.
            viewParam.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, time, getResources().getDisplayMetrics());
            llGeoActivity.setLayoutParams(viewParam);

            tvGeoActStart.setText(geoAct.getStartTimeInDayStr(date));
            tvGeoActEnd.setText(geoAct.getEndTimeInDayStr(date));
            // Paths get a narrow 22 dp red bar with a 9 dp left margin and a transport-mode icon;
            // only this branch sets the pin image from setIconActivity.
            if (geoAct.getType() == GeoActivity.Type.PATH) {
                LinearLayout.LayoutParams typeBarParam = (LinearLayout.LayoutParams) llTypeBar.getLayoutParams();
                setIconActivity(imgPin, geoAct.getSensorActivity());

                int scaledSizeInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
                int scaledSizeInPixels2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, getResources().getDisplayMetrics());
                typeBarParam.width = scaledSizeInPixels;
                typeBarParam.setMargins(scaledSizeInPixels2, typeBarParam.topMargin, 0, 0);
                llTypeBar.setLayoutParams(typeBarParam);
                llTypeBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorMobisRed));
                // Kept as a field-free local so the nested listeners can pass the fragment as the
                // edit receiver.
                final SolleDor.EditGeoActivityReceiver editGeoActivityReceiver = this;
                llTypeBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Raw mode names from SolleDor; the position picked in the dialog indexes
                        // this list to choose the new mode.
                        final ArrayList<String> geoActivityAl = SolleDor.getSolleDorInstance(getActivity()).getRawNameActivitySolleDor();
                        // Only a positive activity id can be edited; otherwise a toast explains
                        // and any open spinner is dismissed.
                        if (geoAct.getActivityId() > 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.pick_act));
                            // The adapter gets the raw names and the mode map so each entry can be
                            // shown with its mode's icon and text.
                            ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(getActivity(), geoActivityAl, mode);
                            AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                            builderSingle.setTitle(getString(R.string.select_mode));
                            builderSingle.setAdapter(adapter, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        progressDialog.setMessage(getString(R.string.update));
                                        // The spinner is shown before the request and dismissed in
                                        // receiveEditGeoActivities, after the day has been
                                        // reloaded.
                                        progressDialog.show();
                                        SolleDor.getSolleDorInstance(getActivity()).setEditActivities(editGeoActivityReceiver, geoActivityAl.get(which), geoAct.getActivityId());
                                    } catch (JSONException e) {
                                        Log.e("Parse exception", e.getMessage());
                                    }
                                }
                            });
                            builderSingle.show();

                        } else {
                            Toast.makeText(getActivity(), getString(R.string.cannot_edit_last_path), Toast.LENGTH_LONG).show();
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                });
            } else if (geoAct.getType() == GeoActivity.Type.STAYPOINT) {
                // staypoints open the location edit dialog
                final SolleDor.GetLocationSuggestions suggestionsReceiver = this;
                // Assigned once per stay point row built; the stay point edit requests below read
                // this field.
                editFrequentReceiver = this;
                llTypeBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // As for paths, only a positive id opens the dialog. buildDialog and
                        // receiveGetLocationSuggestions then require both ids to be positive
                        // before editing.
                        if (geoAct.getActivityId() > 0) {
                            // The chosen stay point is kept in a field, because the name dialog,
                            // the suggestion callback and the list dialog all read selectedStayPoint
                            // later instead of receiving it as a parameter.
                            selectedStayPoint = geoAct;
                            buildDialog(getActivity(), suggestionsReceiver, selectedStayPoint);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.cannot_edit_activity), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            llGeoActivities.addView(view);

            tvLocationName.setText(geoAct.getName());

            // The same 80 dp value is computed on each pass; it is stored for the canvas setup in
            // the prediction methods.
            widthPosition = convertDpToPixel(80f, getActivity());
        }
        // Predictions are requested only for today and only when a stay point exists, using the
        // newest stay point's location; the waiting bar stays visible until receiveGeoPrediction
        // hides it.
        if (lastStayPoint != null && isToday(date.getTime())) {
            SolleDor.getSolleDorInstance(getActivity()).getGeoPrediction(this, lastStayPoint.getLocationId());
        } else {
            // Without a prediction request, the old prediction rows and canvas lines are cleared
            // here and the waiting bar is hidden.
            llGeoPredictions.removeAllViews();
            canvasView.setLines(0);
            canvasView.invalidate();
            rlWaitingBar.setVisibility(View.GONE);
            canvasView.setVisibility(View.GONE);

        }
    }

    /**
     * Inflates one prediction row and appends it; it never clears, so callers remove the old rows
     * first.
     */
    private void drawPredictions(GeoPrediction geoPrediction) {
        View viewPrediction = LayoutInflater.from(getActivity()).inflate(R.layout.geo_prediction_view, llGeoPredictions, false);
        TextView tvPredictionProcent = (TextView) viewPrediction.findViewById(R.id.tvPredictionProcent);
        TextView tvTime = (TextView) viewPrediction.findViewById(R.id.tvTime);
        TextView tvLocationName = (TextView) viewPrediction.findViewById(R.id.tvLocationName);
        final LinearLayout llTypeBar = (LinearLayout) viewPrediction.findViewById(R.id.llTypeBar);

        // Alpha is twice the probability: 0.3 gives 0.6, and from 0.5 upward it reaches 1.0 or
        // more.
        final float blurProcent = (float) (geoPrediction.getProbability() * 2);
        llTypeBar.setAlpha(blurProcent);

        // "#0" rounds to a whole percent, so a probability of 0.237 shows as "24% ".
        String percentage = new DecimalFormat("#0").format(geoPrediction.getProbability() * 100) + "% ";
        tvPredictionProcent.setText(percentage);
        // The time to the jump is split as seconds into hours and remaining minutes: 3700 gives
        // "1h 1m ", 3600 gives "1h ", and anything under 60 leaves only "in ".
        int tempTime =(int) geoPrediction.getTimeToJump();
        int hours= tempTime / 3600;
        int minute= (tempTime-hours*3600)/60;
        String time= "";
        if(hours > 0){
            time= hours+"h ";
        }
        if(minute > 0){
            time= time+minute+"m ";
        }
        tvTime.setText("in "+time);
        // A null name leaves the layout's default text; an empty one shows the jump-to id instead.
        if (geoPrediction.getNameLocation() != null) {
            if (geoPrediction.getNameLocation().equals("")) {
                tvLocationName.setText("" + geoPrediction.getJumpTo());
            } else {
                tvLocationName.setText("" + geoPrediction.getNameLocation());
            }
        }

        llGeoPredictions.addView(viewPrediction);
    }

    @Override
    public void receiveGeoPrediction(List<GeoPrediction> predictions) {
        // A new list replaces the old one, and rows and canvas lines are reset before the result
        // is checked.
        arGeoPrediction = new ArrayList<>();
        llGeoPredictions.removeAllViews();
        canvasView.setLines(0);
        canvasView.invalidate();
        canvasView.setVisibility(View.VISIBLE);
        rlWaitingBar.setVisibility(View.GONE);
            // Same detached-fragment guard as in receiveGeoActivities; null and empty results only
            // hide the canvas.
            if (getActivity() == null) {
                Log.w(TAG, "Fragment is no logner valid!");
                return;
            }
            if (predictions == null) {
                rlWaitingBar.setVisibility(View.GONE);
                canvasView.setVisibility(View.GONE);
                Log.d(TAG, "Err. Predictions null!");
                return;
            }
            if (predictions.size() == 0) {
                rlWaitingBar.setVisibility(View.GONE);
                canvasView.setVisibility(View.GONE);
                Log.d(TAG, "Prediction Empty!");
                return;
            }
        /*
        get only first 3 predictions
         */
        int maxPredic;
        // Caps the rows at three: 5 predictions give maxPredic 2 (indices 0–2), 2 predictions give
        // maxPredic 1.
        if (predictions.size()-1 >= 3) {
            maxPredic = 2;
        } else {
            maxPredic = predictions.size() - 1;
        }
        // Empty results have already returned above, so only the else branch is reached here.
        if (predictions.size() == 0) {
            canvasView.setLines(0);
        } else {
            canvasView.setLines(maxPredic + 1);
        }
        canvasView.setWidthPosition(widthPosition);
        canvasView.invalidate();
        // Adds predictions from maxPredic down to 0, so the stored order is reversed; each pass
        // draws a row and then setName clears and redraws every stored prediction, so only
        // setName's rows remain at the end.
        for (int i = maxPredic; i >= 0; i--) {
            drawPredictions(predictions.get(i));
            arGeoPrediction.add(predictions.get(i));
            setName();

        }
    }

    /**
     * Redraws the whole prediction area from arGeoPrediction: clears the rows, sets the canvas to
     * one line per prediction up to three, names each prediction and draws it.
     */
    private void setName() {
        llGeoPredictions.removeAllViews();
        canvasView.setLines(0);
        canvasView.invalidate();
        canvasView.setVisibility(View.VISIBLE);
        rlWaitingBar.setVisibility(View.GONE);
            if (getActivity() == null) {
                Log.w(TAG, "Fragment is no logner valid!");
                return;
            }
            if (arGeoPrediction == null) {
                Log.d(TAG, "Err. Predictions null!");
                return;
            }
            if (arGeoPrediction.size() == 0) {
                Log.d(TAG, "Prediction Empty!");
                return;
            }

        int maxPredic;
        // Same cap as in receiveGeoPrediction; arGeoPrediction never holds more than three here,
        // so maxPredic + 1 equals its size.
        if (arGeoPrediction.size()-1 >= 3) {
            maxPredic = 2;
        } else {
            maxPredic = arGeoPrediction.size() - 1;
        }
        if (arGeoPrediction.size() == 0) {
            canvasView.setLines(0);
        } else {
            canvasView.setLines(maxPredic + 1);
        }
        canvasView.setWidthPosition(widthPosition);
        canvasView.invalidate();
            // Every stored prediction gets a display name: its own name when that is not empty,
            // otherwise its jump-to id as text while its name is looked up (receiveGeoLocName).
            // drawPredictions later reads this name.
            for (GeoPrediction prediction: arGeoPrediction) {
                if (!prediction.getName().equals("")) {
                    prediction.setNameLocation(prediction.getName());
                } else {
                    prediction.setNameLocation("" + prediction.getJumpTo());
                    // The name lookup answers in receiveGeoLocName, which redraws all rows with
                    // the resolved name.
                    SolleDor.getSolleDorInstance(getActivity()).getGeoLocName(this, prediction.getJumpTo());
                }
                drawPredictions(prediction);
            }
    }

    @Override
    public void receiveGeoLocName(GetLocName getLocName) {
        // A null result returns before anything is cleared, so the rows keep the id shown by
        // setName.
        if (getLocName == null) {
            Log.d(TAG,"Err. Name wasn't found!");
            return;
        }
        // Clears and redraws every prediction, not only the matched one, so the rows keep the
        // order of arGeoPrediction.
        llGeoPredictions.removeAllViews();
        canvasView.setLines(0);
        canvasView.invalidate();
        canvasView.setVisibility(View.VISIBLE);
        rlWaitingBar.setVisibility(View.GONE);
        if (getActivity() == null) {
            Log.w(TAG, "Fragment is no logner valid!");
            return;
        }
        if (arGeoPrediction == null) {
            Log.d(TAG, "Err. Predictions null!");
            return;
        }
        if (arGeoPrediction.size() == 0) {
            Log.d(TAG, "Prediction Empty!");
            return;
        }


        int maxPredic;
        // Same three-line cap as in setName.
        if (arGeoPrediction.size()-1 >= 3) {
            maxPredic = 2;
        } else {
            maxPredic = arGeoPrediction.size() - 1;
        }
        if (arGeoPrediction.size() == 0) {
            canvasView.setLines(0);
        } else {
            canvasView.setLines(maxPredic + 1);
        }
        canvasView.setWidthPosition(widthPosition);
        canvasView.invalidate();
        for (GeoPrediction prediction: arGeoPrediction) {
            // Only the prediction whose jump-to id matches the answer is renamed; the personalized
            // name wins over the provider name, and if both are empty the id is shown.
            if (getLocName.getId() == prediction.getJumpTo()) {
                if (!getLocName.getPersonalied_location().equals("")) {
                    prediction.setNameLocation(getLocName.getPersonalied_location());
                } else {
                    if (!getLocName.getFs_name().equals("")) {
                        prediction.setNameLocation(getLocName.getFs_name());
                    } else {
                        prediction.setNameLocation("" + prediction.getJumpTo());
                    }
                }
            }
            drawPredictions(prediction);

        }
    }

    // After setEditActivities()
    @Override
    public void receiveEditGeoActivities(String responseString) {
        // The response text is not read; the day is reloaded so the edited mode appears, and the
        // spinner from the mode picker is dismissed.
        updateActivitiesForSetDate();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    // After setEditFrequent()
    @Override
    public void receiveEditFrequent(String responseString) {
        // Reloads the day after a stay point edit and dismisses the spinner shown when the edit
        // was sent; the response text is not read.
        updateActivitiesForSetDate();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    /**
     *this function lists the possible places after searched on foursquare
     */
    public void buildFoursqare(final ArrayList<LocationSuggestion> suggestions) {
        // Shows each suggestion's name; a null list gives a dialog with no entries.
        ArrayList<String> arNameLocation = new ArrayList<>();
        String[] stockArr;
        if (suggestions != null) {
            for (LocationSuggestion suggestion: suggestions) {
                arNameLocation.add(suggestion.getName());
            }
        }
        stockArr = arNameLocation.toArray(new String[arNameLocation.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.pick_loc));
        builder.setItems(stockArr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Any spinner still open is dismissed and then shown again with the update
                    // message while the edit request runs.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog.setMessage(getString(R.string.update));

                    progressDialog.show();
                    // which indexes both the shown names and suggestions, since the array was
                    // built in list order; the stay point's current personalized name is sent
                    // along with the chosen place.
                    SolleDor.getSolleDorInstance(getActivity()).setEditFrequent(editFrequentReceiver, selectedStayPoint.getLocationId(), suggestions.get(which).getProviderId(),
                            suggestions.get(which).getName(), suggestions.get(which).getCategory(), selectedStayPoint.getPersonalizedName());

                } catch (JSONException e) {
                    Log.e("Parse exception", e.getMessage());
                }

                dialog.dismiss();
            }
        });
        builder.show();

        // Dismisses the spinner started in buildDialog once the list is on screen, so the user can
        // choose.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void editLocationName() {
        // A one-element array so the click listener can write the typed text from inside the
        // anonymous class.
        final String[] text = {""};

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.edit_location));

        final EditText input = new EditText(getActivity());

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        dialog.setView(input);

        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {
                text[0] = input.getText().toString();
                try {
                    progressDialog.setMessage(getString(R.string.update));
                    progressDialog.show();
                    // Sends the typed name together with the stay point's existing provider name,
                    // id and category, so only the personalized name changes.
                    SolleDor.getSolleDorInstance(getActivity()).setEditFrequentPL(editFrequentReceiver, selectedStayPoint.getLocationId(),
                            selectedStayPoint.getFs_name(), selectedStayPoint.getFsq_id(), selectedStayPoint.getFs_category(), text[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        });

        // Cancel closes the dialog without any request.
        dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.show();
    }


    /**
     * Offers two ways to rename the selected stay point: typing a private name, or picking from
     * location suggestions near it.
     */
    public void buildDialog(Context context, final SolleDor.GetLocationSuggestions suggestionsReceiver, final GeoActivity geoAct) {
        CharSequence[] dialogItems = {getString(R.string.private_location), getString(R.string.foursquare)};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.edit_location));
        builder.setItems(dialogItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    // Both the activity id and the location id must be positive before the name
                    // dialog opens; otherwise the tap does nothing.
                    if (selectedStayPoint.getActivityId() > 0 && selectedStayPoint.getLocationId() > 0) {
                        editLocationName();
                    }
                } else if (item == 1) {
                    // The spinner covers the suggestion request; buildFoursqare or
                    // receiveGetLocationSuggestions dismisses it.
                    progressDialog.setMessage(getString(R.string.update));
                    progressDialog.show();
                    // make the request and call buildFoursqare();
                    SolleDor.getSolleDorInstance(getActivity()).getFrequentSuggestions(suggestionsReceiver, geoAct.getLocation().getLatitude(), geoAct.getLocation().getLongitude());

                }
                dialog.dismiss();
            }
        });
        builder.show();
    }


    /**
     * Maps each raw sensor activity name to its icon and label; several modes share an icon, such
     * as walking for ON_FOOT and WALKING and bus for three vehicles.
     */
    HashMap<String, ImageStringHolder> mode = new HashMap<>();

    /**
     * Must run before any icon lookup; onCreate calls it first, and a second call would only
     * replace the same entries.
     */
    public void initializeMode() {
        mode.put(GeoRecord.SolleDorSensorActivity.IN_VEHICLE.getRawNameActivitySolleDor(), new ImageStringHolder(R.drawable.vehicle, R.string.in_vehicle));
        mode.put(GeoRecord.SolleDorSensorActivity.ON_BICYCLE.getRawNameActivitySolleDor(), new ImageStringHolder(R.drawable.bike, R.string.on_bicycle));
        mode.put(GeoRecord.SolleDorSensorActivity.ON_MOTORBIKE.getRawNameActivitySolleDor(), new ImageStringHolder(R.drawable.motorbike, R.string.on_motorbike));
        mode.put(GeoRecord.SolleDorSensorActivity.RUNNING.getRawNameActivitySolleDor(), new ImageStringHolder(R.drawable.running, R.string.running));
        mode.put(GeoRecord.SolleDorSensorActivity.ON_FOOT.getRawNameActivitySolleDor(), new ImageStringHolder(R.drawable.walking, R.string.on_foot));
        mode.put(GeoRecord.SolleDorSensorActivity.WALKING.getRawNameActivitySolleDor(), new ImageStringHolder(R.drawable.walking, R.string.walking));
        mode.put(GeoRecord.SolleDorSensorActivity.STILL.getRawNameActivitySolleDor(), new ImageStringHolder(R.drawable.still, R.string.still));
        mode.put(GeoRecord.SolleDorSensorActivity.TILTING.getRawNameActivitySolleDor(), new ImageStringHolder(R.drawable.tilting, R.string.tilting));
        mode.put(GeoRecord.SolleDorSensorActivity.UNKNOWN.getRawNameActivitySolleDor(), new ImageStringHolder(R.drawable.question, R.string.unknown));
        mode.put(GeoRecord.SolleDorSensorActivity.IN_CAR.getRawNameActivitySolleDor(), new ImageStringHolder(R.drawable.car, R.string.in_car));
        mode.put(GeoRecord.SolleDorSensorActivity.IN_TAXI.getRawNameActivitySolleDor(), new ImageStringHolder(R.drawable.car, R.string.in_taxi));
        mode.put(GeoRecord.SolleDorSensorActivity.IN_BUS.getRawNameActivitySolleDor(), new ImageStringHolder(R.drawable.bus, R.string.in_bus));
        mode.put(GeoRecord.SolleDorSensorActivity.IN_MOTORHOME.getRawNameActivitySolleDor(), new ImageStringHolder(R.drawable.bus, R.string.in_motorhome));
        mode.put(GeoRecord.SolleDorSensorActivity.IN_TRUCK.getRawNameActivitySolleDor(), new ImageStringHolder(R.drawable.bus, R.string.in_truck));
        mode.put(GeoRecord.SolleDorSensorActivity.ON_TRAIN.getRawNameActivitySolleDor(), new ImageStringHolder(R.drawable.train, R.string.in_train));
        mode.put(GeoRecord.SolleDorSensorActivity.ON_AEROPLANE.getRawNameActivitySolleDor(), new ImageStringHolder(R.drawable.aeroplane, R.string.on_aeroplane));
        mode.put(GeoRecord.SolleDorSensorActivity.ON_BOAT.getRawNameActivitySolleDor(), new ImageStringHolder(R.drawable.boat, R.string.on_boat));
    }

    // Result to function getFrequentSuggestions()
    @Override
    public void receiveGetLocationSuggestions(final ArrayList<LocationSuggestion> suggestions) {
        // Checks the ids of selectedStayPoint again when the suggestions arrive; if either is not
        // positive, a toast replaces the list and the spinner is dismissed.
        if (selectedStayPoint.getActivityId() > 0 && selectedStayPoint.getLocationId() > 0) {
            buildFoursqare(suggestions);
        } else {
            Toast.makeText(getActivity(), getString(R.string.cannot_edit_activity),  Toast.LENGTH_LONG).show();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
