/*
 * Diagnoses whether the selected queue item can play on the selected route by running a chain of
 * checks and showing each result as a list row. setMusicVolumeStream picks the route, the track
 * (from the intent id, else the current collection) and the media server title, and the header row
 * shows them. The start button makes queueTests build pendingTests for the route kind; runNextTest
 * then moves one step at a time into completedTests, runs it on a background thread, refreshes its
 * row on the UI thread and starts the next. The steps share mediaFile: MediaUrlTest sets it,
 * FileAccessTest clears it on failure, and later steps skip with a warning when it is null.
 */
package com.evdelin.mediarenderer.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdelin.activity.HelpActivity;
import com.evdelin.activity.ThemedActivity;
import com.evdelin.app.BaseApplication;
import com.evdelin.media.FormatDetector.Codec;
import com.evdelin.media.FormatDetector.FileFormat;
import com.evdelin.media.FormatDetector.SampleRate;
import com.evdelin.http.NetworkUtils2;
import com.evdelin.accounts.RendererManager;
import com.evdelin.fake.MediaStoreProvider;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.Track;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.playback2.CastRenderer;
import com.evdelin.mediarenderer.playback2.DeviceCapsProfile;
import com.evdelin.mediarenderer.playback2.MediaRouterHelper;
import com.evdelin.mediarenderer.playback2.ResourceResolver;
import com.evdelin.mediarenderer.playback2.RouteRecord;
import com.evdelin.mediarenderer.playback2.RouteUtil;
import com.evdelin.mediarenderer.service.StreamingServerManager;
import com.evdelin.queue.PlayerController;
import com.evdelin.queue2.QueueItem;
import com.evdelin.util2.AndroidUtils;
import com.evdelin.util2.Analytics;
import com.evdelin.util2.TintUtil;
import com.evdelin.util2.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Diagnostic screen providing interactive diagnosis / troubleshooting of playback.
 */
public class DiagnosePlaybackActivity extends ThemedActivity {
  /**
   * Intent extra holding the queue item id; when it is absent setMusicVolumeStream reads the
   * default -1 and falls back to the current collection.
   */
  private static final String INTENT_KEY_QUEUE_ITEM_ID = "INTENT_KEY_QUEUE_ITEM_ID";

  // UI
  private ResultsAdapter adapter;
  private RecyclerView recyclerView;

  // Services
  private RouteRecord playbackDevice;
  /**
   * Resolved from the theme in onCreate, with Color.RED passed as the default; bindItem resets
   * each row's title to this colour because holders are recycled.
   */
  int normalTextColor;
  /**
   * Title colour for help link rows, so they stand out from ordinary test rows.
   */
  int accentColor;

  // Data
  private AudioEntry track;
  /**
   * Resource accepted by MediaUrlTest and shared by the later steps; queueTests resets it to null,
   * and any step that finds it null reports "Test skipped".
   */
  private Track mediaFile;
  /**
   * Steps still to run, in order; runNextTest always takes index 0, so the insertion order in
   * queueTests is the run order.
   */
  private final List<DiagnosticTest> pendingTests = new ArrayList<>();
  /**
   * Steps already started, including the one now running; adapter row i shows element i - 1
   * because row 0 is the header.
   */
  private final List<DiagnosticTest> completedTests = new ArrayList<>();
  /**
   * Stays "???" when setMusicVolumeStream finds no track and returns early.
   */
  private String mediaServerName = "???";
  /**
   * Set by the start button and cleared only when runNextTest finds pendingTests empty, so a
   * second tap during a run is ignored.
   */
  private boolean testsRunning;

  /**
   * @param queueItemId If not null, run diagnostics for this queue item, otherwise use
   *                     the currently selected item.
   */
  public static void start(Context context, @Nullable Long queueItemId) {
    // Without the extra, the activity diagnoses the currently selected item instead of a specific
    // one.
    Intent intent = new Intent(context, DiagnosePlaybackActivity.class);
    if (queueItemId != null) {
      intent.putExtra(INTENT_KEY_QUEUE_ITEM_ID, queueItemId);
    }
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.diagnose_playback_activity);

    // Replace default action bar with a proper toolbar
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle("Playback Diagnostics");
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // Colours are read before the adapter is created, so every bind already has them.
    normalTextColor = AndroidUtils.getThemeColor(this, android.R.attr.textColorPrimary, Color.RED);
    accentColor = AndroidUtils.getThemeColor(this, R.attr.colorAccent, Color.RED);

    adapter = new ResultsAdapter();

    recyclerView = (RecyclerView) findViewById(R.id.diagnose_playback_activity_recycler_view);
    LinearLayoutManager llManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(llManager);
    recyclerView.setAdapter(adapter);

    // Must run before the first bind, because bindHeader reads track, playbackDevice and
    // mediaServerName.
    setMusicVolumeStream();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Rebinds every row, header included, each time the activity becomes visible again.
    adapter.notifyDataSetChanged();
  }

  @Override
  protected void onResume() {
    super.onResume();
    Analytics.create(this).logScreen("DiagnosePlayback");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Nulling these lets the background runnables in runTestAsync notice the activity is gone: a
    // step not yet started is skipped, and a finished step does not refresh a row or start the
    // next one.
    recyclerView = null;
    adapter = null;
    pendingTests.clear();
    completedTests.clear();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      // Up button in the toolbar
      android.support.v4.app.ActivityCompat.finishAfterTransition(this);
    }
    return super.onOptionsItemSelected(item);
  }

  private void setMusicVolumeStream() {
    // Fields are reset first so a refresh that finds no track or route cannot leave values from
    // the previous selection on screen.
    playbackDevice = null;
    mediaServerName = "???";
    track = null;

    playbackDevice = RouteUtil.getSelectedRoute(this);
    if (playbackDevice == null) {
      // When RouteUtil reports no selected route record, one is built from the MediaRouter's
      // currently selected route.
      playbackDevice = RouteUtil.getRouteSettings(this,
          MediaRouterHelper.getMediaRouter().getSelectedRoute()).getInfo();
    }

    PlayerController controller = PlayerController.getInstance();

    // Ids below zero, including the -1 default for a missing extra, skip the queue lookup.
    long queueItemId = getIntent().getLongExtra(INTENT_KEY_QUEUE_ITEM_ID, -1);
    if (queueItemId >= 0) {
      QueueItem qi = controller.getSongById(queueItemId);
      if (qi != null) {
        track = qi.getTrack();
      }
    }

    // Also covers an id that no longer matches a queue item, since getSongById then returns null
    // and track stays null.
    if (track == null) {
      track = controller.getCurrentCollection();
    }

    if (track == null) {
      // Without a track the header shows the "Nothing selected" message, so no server name is
      // needed.
      return;
    }
    mediaServerName = RendererManager.getRendererByDescriptor(track.getDeviceId()).getTitle();
    // Only the capital D is changed; any other title is shown as returned.
    mediaServerName = mediaServerName.replace("This Device", "This device");
  }

  /**
   * Bolds only the label part: for "Song: " (6 chars) plus a title, chars 0 to 5 are bold and the
   * title stays normal.
   */
  private SpannableString boldLabel(String label, String body) {
    final SpannableString s = new SpannableString(label + body);
    s.setSpan(new StyleSpan(Typeface.BOLD), 0, /*exclusive*/label.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    return s;
  }

  private void queueTests() {
    // With no device nothing is queued; pendingTests is already empty after any earlier run, so
    // the runNextTest call that follows the click ends the run at once.
    if (playbackDevice == null) {
      Toast.makeText(this, "Unknown playback device", Toast.LENGTH_LONG).show();
      return;
    }

    mediaFile = null;
    pendingTests.clear();
    // These three checks run for every route; each later one depends on mediaFile left by
    // MediaUrlTest.
    pendingTests.add(new MediaUrlTest());
    pendingTests.add(new FileAccessTest());
    pendingTests.add(new MediaFormatTest());

    boolean helpAvailable = false;
    // Cast routes get the cast rules check plus a help link, UPnP routes get no device check, and
    // every other route gets the on-device decoder check.
    if (RouteUtil.isCastRoute(playbackDevice.getRouteId())) {
      pendingTests.add(new CastCompatibilityTest());
      helpAvailable = true;
    } else if (!RouteUtil.isUpnpRoute(playbackDevice.getRouteId())) {
      pendingTests.add(new DecoderCompatibilityTest());
    }

    // DoneStep always follows the checks, and the help link, when present, follows DoneStep as the
    // last row.
    pendingTests.add(new DoneStep());

    if (helpAvailable) {
      pendingTests.add(new HelpLinkStep("CHROMECAST TROUBLESHOOTING TIPS",
          "help/chromecast_troubleshooting.html"));
    }

    // Cleared after the new queue is built so the forced refresh shrinks the list back to the
    // header row.
    completedTests.clear();

    // Force refresh
    adapter.notifyDataSetChanged();
  }

  private void runNextTest() {
    // An empty queue ends the run: the flag is cleared so the start button works again and the
    // list scrolls to the last row.
    if (pendingTests.size() < 1) {
      testsRunning = false;
      int len = adapter.getItemCount();
      if (len > 0) {
        recyclerView.scrollToPosition(len - 1);
      }
      return;
    } else {

      // The step joins completedTests before it runs so its row can show a progress spinner while
      // status is still Running.
      final DiagnosticTest test = pendingTests.remove(0);
      completedTests.add(test);

      int n = completedTests.size();
      // The new row's adapter position equals the list size because of the header: the first step
      // gives size 1 and row 1.
      adapter.notifyItemInserted(n);
      recyclerView.scrollToPosition(n);
      runTestAsync(test);
    }
  }

  /**
   * execute runs off the UI thread and may block on file, network and codec queries; its row is
   * only refreshed, and the chain only advances, after the UI-thread post.
   */
  private void runTestAsync(final DiagnosticTest test) {
    ThreadUtils.executeBackground(new Runnable() {
      @Override
      public void run() {
        // A null recyclerView means onDestroy already ran, so the step is not run and the chain
        // stops here.
        if (recyclerView != null) {
          test.execute();
          // Continue on UI thread
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (adapter != null) {
                // indexOf + 1 turns the list index into the adapter position, e.g. the third step
                // sits at index 2 and row 3.
                adapter.notifyItemChanged(completedTests.indexOf(test) + 1);
                runNextTest();
              }
            }
          });
        }
      }
    });
  }

  /**
   * Running is every step's starting state; OK, Warning and Failed are check outcomes shown with
   * an icon, while Done and HelpLink mark the two non-check rows.
   */
  enum TestStatus {
    Running,
    OK,
    Warning,
    Failed,
    Done, HelpLink
  }

  /**
   * A step reports through its fields: execute sets status and message, and optionally suggestion,
   * and bindItem renders them once the UI-thread post arrives. A row keeps its spinner while
   * status stays Running.
   */
  abstract class DiagnosticTest {
    public String title;
    public String message;
    public String suggestion;
    public TestStatus status;

    public DiagnosticTest(String title) {
      this.title = title;
      status = TestStatus.Running;
    }

    abstract public void execute();

    /**
     * Replaces any earlier message; use addWarning to keep one.
     */
    void fail(String message) {
      status = TestStatus.Failed;
      this.message = message;
    }

    void warn(String message) {
      status = TestStatus.Warning;
      this.message = message;
    }

    /**
     * Keeps any earlier message: message "A" followed by addWarning("B") yields "A. B", and the
     * status becomes Warning.
     */
    void addWarning(String newMessage) {
      status = TestStatus.Warning;
      if (message == null) {
        message = newMessage;
      } else {
        message += ". " + newMessage;
      }
    }

    /**
     * Clears the message so the row shows just "OK".
     */
    void pass() {
      status = TestStatus.OK;
      message = null;
    }

    void passWithMessage(String message) {
      status = TestStatus.OK;
      this.message = message;
    }

    void suggestClearingQueue() {
      suggestion = "Try clearing the playback queue and refreshing the media library "
          + "(via the 'Refresh' menu item on the home screen of the app)";
    }

    /**
     * Records a failure and returns null when there is no track; callers that then call fail
     * themselves replace this message with their own.
     */
    AudioEntry getTrackInfo() {
      if (track == null) {
        fail("Cannot find track to test");
        return null;
      }
      return track;
    }
  }

  /**
   * Row 0 is always the header and rows 1..n mirror completedTests, so positions and list indexes
   * differ by one.
   */
  class ResultsAdapter extends RecyclerView.Adapter {

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      BaseViewHolder baseViewHolder = (BaseViewHolder) holder;
      bindHolder(baseViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup
        parent, int viewType) {
      return createHolder(parent, viewType);
    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
      // View type 0 is only given to position 0, see getItemViewType.
      if (viewType == 0) {
        // Header view
        View view = getLayoutInflater().inflate(R.layout.diagnose_playback_list_header_item,
            parent, false);
        HeaderViewHolder holder = new HeaderViewHolder(view);

        holder.detailsLayout = view.findViewById(R.id.diagnose_playback_activity_details_layout);
        holder.messageLayout = view.findViewById(R.id.diagnose_playback_activity_message_layout);

        holder.headerMessageView = (TextView) view.findViewById(
            R.id.diagnose_playback_activity_header_message_textview);

        holder.trackTitleView = (TextView) view.findViewById(
            R.id.diagnose_playback_activity_header_tracktitle_textview);
        holder.serverNameView = (TextView) view.findViewById(
            R.id.diagnose_playback_activity_header_servername_textview);
        holder.devicePlaybackView = (TextView) view.findViewById(
            R.id.diagnose_playback_activity_header_playbackdevice_textview);

        View.OnClickListener clickListener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // User clicked start button
            if (testsRunning) {
              return;
            }
            queueTests();
            testsRunning = true;
            runNextTest();
          }
        };
        view.findViewById(R.id.diagnose_playback_activity_button_start)
            .setOnClickListener(clickListener);

        clickListener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // User clicked refresh button
            setMusicVolumeStream();
            notifyDataSetChanged();
          }
        };
        view.findViewById(R.id.diagnose_playback_activity_button_refresh)
            .setOnClickListener(clickListener);

        return holder;

      } else {
        // Default item view
        View view = getLayoutInflater().inflate(R.layout.diagnose_playback_list_item, parent,
            false);

        ItemViewHolder holder = new ItemViewHolder(view);
        holder.titleView = (TextView) view.findViewById(R.id.diagnose_playback_list_item_title_textview);
        holder.statusView = (TextView) view.findViewById(R.id.diagnose_playback_list_item_status_textview);
        holder.suggestionView = (TextView) view.findViewById(R.id.diagnose_playback_list_item_suggestion_textview);
        holder.progressView = view.findViewById(R.id.diagnose_playback_list_item_progress);
        holder.iconView = (ImageView) view.findViewById(R.id.diagnose_playback_list_item_status_imageview);

        return holder;
      }
    }

    @SuppressLint("SetTextI18n")
    public void bindHolder(BaseViewHolder holder, int position) {
      if (holder instanceof HeaderViewHolder) {
        bindHeader((HeaderViewHolder) holder);
      } else if (holder instanceof ItemViewHolder) {
        // position - 1 skips the header row, e.g. position 1 shows the first completed step.
        DiagnosticTest test = completedTests.get(position - 1); // to account for header
        bindItem((ItemViewHolder) holder, test);
      }
    }

    public void bindHeader(HeaderViewHolder holder) {
      // A missing track is reported before a missing device, so only one message shows.
      if (track == null) {
        showHeaderMessage(holder, "Cannot diagnose. Nothing selected in playback queue");
        return;
      }
      if (playbackDevice == null) {
        showHeaderMessage(holder,
            "Cannot diagnose. Internal error getting playback device info. Ooops.");
        return;
      }

      bindDetails(holder, track, mediaServerName, playbackDevice.getDisplayName());
    }

    private void bindDetails(HeaderViewHolder holder, AudioEntry content,
                             String serverName,
                             String playbackDevice) {
      // Both layouts are set on every bind because the same header holder may have shown the
      // message layout before.
      holder.detailsLayout.setVisibility(View.VISIBLE);
      holder.messageLayout.setVisibility(View.GONE);

      holder.trackTitleView.setText(boldLabel("Song: ", content.getTitle()));
      holder.serverNameView.setText(boldLabel("Media Server: ", serverName));
      holder.devicePlaybackView.setText(boldLabel("Playback device: ", playbackDevice));
    }

    private void showHeaderMessage(HeaderViewHolder holder, String s) {
      holder.detailsLayout.setVisibility(View.GONE);
      holder.messageLayout.setVisibility(View.VISIBLE);
      holder.headerMessageView.setText(s);
    }

    public void bindItem(ItemViewHolder holder, DiagnosticTest test) {
      // Colour and click listener are reset first because holders are recycled: a help link row's
      // accent colour and listener would otherwise carry over to a test row.
      holder.titleView.setText(test.title);
      holder.titleView.setTextColor(normalTextColor);
      holder.rootView.setOnClickListener(null);

      if (test.status == TestStatus.Running) {
        holder.progressView.setVisibility(View.VISIBLE);
        holder.iconView.setVisibility(View.GONE);
        holder.statusView.setVisibility(View.GONE);
        holder.suggestionView.setVisibility(View.GONE);

      } else if (test.status == TestStatus.Done) {
        holder.progressView.setVisibility(View.GONE);
        holder.iconView.setVisibility(View.GONE);
        holder.statusView.setVisibility(View.GONE);
        holder.suggestionView.setVisibility(View.GONE);
        // The DoneStep row replaces its own "Done" title with "Finished" and shows no status.
        holder.titleView.setText("Finished");

      } else if (test.status == TestStatus.HelpLink) {
        holder.progressView.setVisibility(View.GONE);
        holder.iconView.setVisibility(View.GONE);
        holder.statusView.setVisibility(View.GONE);
        holder.suggestionView.setVisibility(View.GONE);
        holder.titleView.setTextColor(accentColor);
        // Only HelpLinkStep rows open help; the click passes the stored help path to HelpActivity.
        if (test instanceof HelpLinkStep) {
          final String helpUrl = ((HelpLinkStep) test).getHelpUrl();
          holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              HelpActivity.start(DiagnosePlaybackActivity.this, helpUrl);
            }
          });
        }
      } else {
        holder.progressView.setVisibility(View.GONE);
        holder.statusView.setVisibility(View.VISIBLE);
        // Status text is the enum name, followed by the message when one exists, e.g. "Warning.
        // Test skipped due to previous errors."
        holder.statusView.setText(test.status.name());
        if (test.message != null) {
          holder.statusView.append(". " + test.message + ".");
        }

        // Zero means no icon; only OK, Warning and Failed set one, and the icon is hidden
        // otherwise.
        int iconResId = 0;
        int tintColor = 0;

        if (test.status == TestStatus.OK) {
          holder.suggestionView.setVisibility(View.GONE);
          iconResId = R.drawable.ic_check_circle_black_vd_24dp;
          tintColor = android.R.color.holo_green_light;

        } else {
          // Suggestions are shown only for non-OK results that set one, e.g. after
          // suggestClearingQueue.
          if (TextUtils.isEmpty(test.suggestion)) {
            holder.suggestionView.setVisibility(View.GONE);
          } else {
            holder.suggestionView.setVisibility(View.VISIBLE);
            holder.suggestionView.setText("Suggestion: " + test.suggestion + ".");
          }

          if (test.status == TestStatus.Warning) {
            iconResId = R.drawable.ic_error_black_vd_24dp;
            tintColor = android.R.color.holo_orange_light;

          } else if (test.status == TestStatus.Failed) {
            iconResId = R.drawable.ic_cancel_black_vd_24dp;
            tintColor = android.R.color.holo_red_light;
          }
        }

        if (iconResId != 0) {
          holder.iconView.setVisibility(View.VISIBLE);
          android.support.graphics.drawable.VectorDrawableCompat drawable = android.support.graphics.drawable.VectorDrawableCompat.create(getResources(), iconResId,
              getTheme());
          // If the vector cannot be created, the plain resource is shown untinted.
          if (drawable == null) {
            holder.iconView.setImageResource(iconResId);
          } else {
            Drawable tinted = TintUtil.tintDrawable(DiagnosePlaybackActivity.this,
                drawable, tintColor);
            holder.iconView.setImageDrawable(tinted);
          }
        } else {
          holder.iconView.setVisibility(View.GONE);
        }
      }
    }

    @Override
    public int getItemCount() {
      // One extra row for the header, so an empty completedTests still yields one row.
      return completedTests.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
      if (position == 0) {
        return 0;
      }
      return 1;
    }
  }

  class BaseViewHolder extends RecyclerView.ViewHolder {
    /**
     * The whole row view, used by bindItem to attach or clear a click listener.
     */
    View rootView;

    public BaseViewHolder(View itemView) {
      super(itemView);
      this.rootView = itemView;
    }
  }

  class ItemViewHolder extends BaseViewHolder {
    public TextView titleView;
    public TextView statusView;
    public TextView suggestionView;
    public View progressView;
    public ImageView iconView;

    public ItemViewHolder(View itemView) {
      super(itemView);
    }
  }

  class HeaderViewHolder extends BaseViewHolder {
    View detailsLayout;
    View messageLayout;
    TextView headerMessageView;
    TextView trackTitleView;
    TextView serverNameView;
    TextView devicePlaybackView;

    public HeaderViewHolder(View itemView) {
      super(itemView);
    }
  }

  /**
   * Final marker row; execute only sets status to Done, which bindItem renders as "Finished".
   */
  class DoneStep extends DiagnosticTest {
    public DoneStep() {
      super("Done");
    }

    @Override
    public void execute() {
      status = TestStatus.Done;
    }
  }

  /**
   * Clickable row; status HelpLink makes bindItem give it accent colour and a click that opens
   * helpUrl in HelpActivity.
   */
  class HelpLinkStep extends DiagnosticTest {
    private final String helpUrl;

    public HelpLinkStep(String title, String helpUrl) {
      super(title);
      this.helpUrl = helpUrl;
    }

    @Override
    public void execute() {
      status = TestStatus.HelpLink;
    }

    public String getHelpUrl() {
      return helpUrl;
    }
  }

  /**
   * Accepts the selected resource only when its URI scheme fits the source and route, and stores
   * it in mediaFile for the later steps.
   */
  class MediaUrlTest extends DiagnosticTest {
    public MediaUrlTest() {
      super("Checking media file url");
    }

    @Override
    public void execute() {
      AudioEntry content = getTrackInfo();
      if (content == null) {
        fail("Internal Error. Cannot get track info");
        return;
      }

      RouteRecord route = playbackDevice;
      if (route == null) {
        BaseApplication.assertFail();
        fail("Internal Error. Error getting playback device info");
        return;
      }

      Track selectedResource = content.getSelectedResource();
      if (selectedResource == null) {
        fail("Oops. Internal error.");
        return;
      }

      Uri resourceUrl = selectedResource.getUriEntry().getUri();
      String expectedUriProtocol = "http";


      // Expected scheme: "file" for local media on a local route, none for special devices, and
      // "http" otherwise.
      if (content.getDeviceId().isLocal() && RouteUtil.isLocalRoute(route.getRouteId())) {
        // Local media on a local route is expected to have a file URL
        expectedUriProtocol = "file";
      } else if (content.getDeviceId().isSpecial()) {
        // No fixed URL scheme to check
        expectedUriProtocol = null;
      }

      String actualUriProtocol = resourceUrl.getScheme();
      // Checked with startsWith, so "https" passes when "http" is expected, while "content" fails
      // against "http".
      if (expectedUriProtocol != null) {
        if (actualUriProtocol == null) {
          fail("Unexpected media URL format (" + resourceUrl.toString() + " )");
          suggestClearingQueue();
          return;

        } else if (!actualUriProtocol.startsWith(expectedUriProtocol)) {
          fail("Incorrect media URL (" + resourceUrl.toString() + " ). It should start with "
              + expectedUriProtocol + "://"
              + " but instead starts with "
              + actualUriProtocol + "://");
          suggestClearingQueue();
          return;
        }
      }

      // mediaFile is set only on this success path, so any failure above makes the later steps
      // skip.
      mediaFile = selectedResource;
      pass();
    }
  }

  /**
   * Checks that the resource can actually be reached; any access failure clears mediaFile so later
   * steps skip.
   */
  class FileAccessTest extends DiagnosticTest {
    public FileAccessTest() {
      super("Checking media file access");
    }

    @Override
    public void execute() {
      if (mediaFile == null) {
        warn("Test skipped due to previous errors");
        return;
      }

      Uri uri = mediaFile.getUriEntry().getUri();
      File file;
      // For file URIs existence, readability and a non-zero length are checked in that order, and
      // the first failure is the one reported.
      if ("file".equals(uri.getScheme())) {
        file = new File(uri.getPath());

        if (!file.exists()) {
          fail("File missing. Path=" + file.getPath());
          mediaFile = null;
          return;
        }

        if (!file.canRead()) {
          fail("File is not readable. Path=" + file.getPath());
          mediaFile = null;
          return;
        }

        if (file.length() == 0) {
          fail("File is empty. Path=" + file.getPath());
          mediaFile = null;
          return;
        }
      } else {

        // For localhost URLs, ensure the local streaming server is up before testing the URL
        if (uri.toString().startsWith("http://localhost:")) {
          StreamingServerManager.getInstance().start(getApplicationContext());
          BaseApplication.assertCondition(MediaStoreProvider.localPort > 0);
        }

        AudioEntry content = getTrackInfo();
        if (content == null) {
          fail("Internal Error. Cannot get track info");
          return;
        }
        RendererManager.getRendererByDescriptor(content.getDeviceId());
        // The URI is read again after the server start and renderer lookup above.
        uri = mediaFile.getUriEntry().getUri();
      }

      // Reached for both branches: file URIs that pass the local checks are also probed with
      // NetworkUtils2.resourceExists.
      if (!NetworkUtils2.resourceExists(uri, 2, 5000)) {
        fail("Cannot access media file. URL=" + uri.toString());
        mediaFile = null;
        return;
      }

      pass();
    }
  }

  class MediaFormatTest extends DiagnosticTest {
    public MediaFormatTest() {
      super("Getting media file format");
    }

    @Override
    public void execute() {
      // Skips when there is no resource or no track, since the metadata update needs both.
      if (mediaFile == null || track == null) {
        warn("Test skipped due to previous errors");
        return;
      }
      else {
        // Update metadata if it is not complete yet
        if ((mediaFile.getMetadataStatus() != Track.MetadataStatus.COMPLETE)) {
          // Metadata is refreshed synchronously here, on the background thread, and its status is
          // read again below.
          ResourceResolver.updateResourceMetadata2(track, mediaFile);
        }
        String str = mediaFile.getDescription();
        // The MIME type is appended only for playable containers, giving "description (mime)".
        if (mediaFile.getContainerStatus().isPlayable()) {
          str += " (" + mediaFile.getMimeType() + ")";
        }

        // Only COMPLETE metadata passes; ERROR warns with the resource's debug message, and any
        // other status warns without one. mediaFile is kept in every case, so later checks still
        // run.
        if (mediaFile.getMetadataStatus() == Track.MetadataStatus.COMPLETE) {
          passWithMessage("Format = " + str);
        } else if (mediaFile.getMetadataStatus() == Track.MetadataStatus.ERROR) {
          warn(BaseApplication.getAppName() + " could not get complete file format information. "
              + "Reason=" + mediaFile.getDebugMessage() + ", "
              + "Format = " + str);
        } else {
          warn(BaseApplication.getAppName() + " could not get complete file format information. "
              + "Format = " + str);
        }
      }
    }
  }

  /**
   * Shared title for the cast and on-device decoder checks, so either one shows the same row
   * label.
   */
  abstract class DeviceCompatibilityTest extends DiagnosticTest {
    public DeviceCompatibilityTest() {
      super("Checking playback device compatibility");
    }
  }

  /**
   * Checks that this Android device has a decoder for the file: quick container rules before
   * Lollipop, then a MediaExtractor read of the track format, which is checked against the
   * available decoders.
   */
  class DecoderCompatibilityTest extends DeviceCompatibilityTest {
    public DecoderCompatibilityTest() {
      super();
    }

    @Override
    public void execute() {
      if (mediaFile == null) {
        warn("Test skipped due to previous errors");
        return;
      }

      if (getTrackInfo() == null) return;

      // ALAC and unknown MP4 encodings warn and stop here; a non-MP4 container on these versions
      // goes straight to the extractor check.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        // Before Lollipop, only AAC and MP3 encodings in MP4 containers are accepted
        FileFormat containerFormat = mediaFile.getContainerStatus();
        if (containerFormat == FileFormat.MP4) {
          Codec encoding = mediaFile.getEncoding();
          if (encoding == Codec.ALAC) {
            warn("The media file is in ALAC format and most Android devices cannot play ALAC files");
            return;
          }
          if (encoding != Codec.AAC && encoding != Codec.MP3) {
            warn("Unrecognised MP4 encoding");
            return;
          }
        }
      }

      // Declared outside the try so the finally block can release it after any return or
      // exception.
      MediaExtractor ext = null;
      try {
        Uri uri = mediaFile.getUriEntry().getUri();
        ext = new MediaExtractor();
        // File URIs are opened by path and every other URI by its full string.
        if (uri.getScheme().equals("file")) {
          ext.setDataSource(uri.getPath());
        } else {
          ext.setDataSource(uri.toString());
        }

        int n = ext.getTrackCount();

        // First unselect all tracks so that none start reading and enqueuing data
        for (int i = 0; i < n; i++) {
          ext.unselectTrack(i);
        }

        // Exactly one track is required; zero or several fail. With one track, API 21 and up uses
        // checkTrackDecoder and older versions use checkDecoderSupport.
        if (n == 1) {
          for (int i = 0; i < n; i++) {
            MediaFormat f = ext.getTrackFormat(i);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              boolean ok = checkTrackDecoder(f);
              if (!ok) {
                return;
              }
            } else {
              boolean ok = checkDecoderSupport(f, mediaFile);
              if (!ok) {
                return;
              }
            }
          }
        } else if (n > 1) {
          fail("Found more than one track in this media file ... strange!");
          return;
        } else {
          fail("Your Android device could not find any tracks in this media file");
          return;
        }


      } catch (Exception e) {
        String msg = BaseApplication.isDebugBuild()
            ? "Your Android device was unable to extract file format information from this file. "
            + "This probably means the file is not playable by your device: "+e.toString()
            : "Your Android device was unable to extract file format information from this file. "
            + "This probably means the file is not playable by your device";
        fail(msg);
        return;
      } finally {
        if (ext != null) {
          ext.release();
        }
      }
      // checkDecoderSupport can set a warning and still return true; passing here would erase it,
      // so a warning is left as the final result.
      if (status != TestStatus.Warning) {
        pass();
      }
    }

    @TargetApi(16)
    private boolean checkDecoderSupport(MediaFormat f, Track res) {
      try {
        String mimeType = f.getString(MediaFormat.KEY_MIME);
        if (TextUtils.isEmpty(mimeType)) {
          fail("Your Android device cannot determine the file type of this media file");
          return false;
        }

        MediaCodecInfo selected = findDecoderForMime(mimeType);
        if (selected == null) {
          fail("Your Android device does not appear to have a decoder that can process " +
              "this file type: " + mimeType);
          return false;
        }

        // Channel count and sample rate come from the stored track metadata, not from the
        // extracted MediaFormat.
        int n = res.getChannelCount();
        int sampleRate = res.getSampleRateInfo().getHz();

        if (sampleRate > SampleRate.SR_48000.getHz()) {
          warn("Your Android device might not be able to play files with a sample rate " +
              "greater than 48000Hz. This file has a sample rate of " + sampleRate + "Hz");
        }
        if (res.getContainerStatus() == FileFormat.FLAC) {
          if (n > 2) {
            addWarning("This FLAC file is multichannel. Your Android device might not be able " +
                "to play multichannel FLAC files");
          }
        }

      } catch (Exception e) {
        fail("Error checking if media format is supported: "+e.toString());
        return false;
      }

      // Success
      return true;
    }

    @TargetApi(16)
    private MediaCodecInfo findDecoderForMime(String mimeType) {
      int n = MediaCodecList.getCodecCount();
      for (int i = 0; i < n; i++) {
        MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
        if (!info.isEncoder()) {
          String[] types = info.getSupportedTypes();
          for (String type : types) {
            if (type.equalsIgnoreCase(mimeType)) {
              return info;
            }
          }
        }
      }
      return null;
    }


    @TargetApi(21)
    private boolean checkTrackDecoder(MediaFormat f) {
      try {
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
        String codecName = mcl.findDecoderForFormat(f);
        if (TextUtils.isEmpty(codecName)) {
          fail("Your Android device does not appear to have a decoder that can process this file");
          return false;
        }

        String mimeType = f.getString(MediaFormat.KEY_MIME);
        if (TextUtils.isEmpty(mimeType)) {
          fail("Your Android device cannot determine the file type of this media file");
          return false;
        }

        MediaCodec codec = MediaCodec.createByCodecName(codecName);
        MediaCodecInfo codecInfo = codec.getCodecInfo();
        codec.release();
        MediaCodecInfo.CodecCapabilities codecCaps = codecInfo.getCapabilitiesForType(mimeType);
        if (codecCaps == null) {
          // Even though a decoder was found, its capabilities were not reported.
          return true;
        }

        boolean formatSupported = codecCaps.isFormatSupported(f);
        if (!formatSupported) {
          fail("Your Android device does not appear to have a decoder that can process this file format");
          return false;
        }

        MediaCodecInfo.AudioCapabilities audioCapabilities = codecCaps.getAudioCapabilities();
        if (audioCapabilities == null) {
          return true;
        }

      } catch (Exception e) {
        fail("Error checking if media format is supported: "+e.toString());
        return false;
      }

      // Success
      return true;
    }
  }

  /**
   * Checks the resource against cast rules in order: ALAC fails, more than two channels fail, and
   * the listed containers are then checked against the cast capability profile.
   */
  class CastCompatibilityTest extends DeviceCompatibilityTest {
    CastCompatibilityTest() {
      super();
    }

    @Override
    public void execute() {
      // Read into a local once, so all checks below use the same resource.
      Track incompatibleResource = mediaFile;
      if (incompatibleResource == null) {
        warn("Test skipped due to previous errors");
        return;
      }

      if (getTrackInfo() == null) return;

      Codec encoding = incompatibleResource.getEncoding();
      if (encoding == Codec.ALAC) {
        fail("Cast devices cannot play ALAC files");
        return;
      }

      // A mono or stereo file passes this rule; for example, a 6-channel file fails here before
      // its container is looked at.
      int maxChannels = 2;
      int channelCount = incompatibleResource.getChannelCount();
      if (channelCount > maxChannels) {
        fail("Cast devices cannot play multichannel files");
        return;
      }

      FileFormat containerFormat = incompatibleResource.getContainerStatus();
      switch (containerFormat) {
        // Each listed container returns inside the switch with pass or fail, decided by whether
        // the cast profile has a rule that can play this resource.
        case MP4:
        case MP3:
        case OGG:
        case FLAC:
        case WAV:
          DeviceCapsProfile castRenderer = CastRenderer.capsProfileFor(getApplicationContext(), true);

          if (castRenderer.findPlayableRule(incompatibleResource) != null) {
            pass();
            return;
          } else {
            fail("Your cast device cannot play this media format: "
                + incompatibleResource.getDescription());
            return;
          }
      }

      // Reached only for containers not listed above; the message includes the container name only
      // when the container counts as playable.
      if (containerFormat.isPlayable()) {
        fail("Cast devices cannot play this media format: "
            + containerFormat.name() + " (" + incompatibleResource.getMimeType() + ")");
      } else {
        fail("Cast devices cannot play this media format: " + incompatibleResource.getMimeType());
      }
    }
  }
}
