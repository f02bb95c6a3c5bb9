/*
 * Extends the community fleet screen fragment so that its view references, its app library and its
 * click handlers are set up without extra code, and so that dialog and display updates run on the
 * main thread. onCreate makes this fragment's own view-change notifier the current one while init_
 * registers the fragment as a listener and fetches the shared app library, then restores the
 * previous notifier. onCreateView inflates the fleet layout when the superclass supplies no view.
 * onViewCreated then fires the notifier, whose onViewChanged callback looks up every widget,
 * attaches the info click handlers and calls initViews. onDestroyView drops all those references,
 * and FragmentBuilder_ creates instances carrying an argument bundle.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONObject;

public final class CommunityFragment_ extends CommunityFragment
  implements HasViews, OnViewChangedListener
{
  /**
   * Root view returned from onCreateView. internalFindViewById searches only inside it, so lookups
   * return null before the view exists and again after onDestroyView clears it.
   */
  private View contentView_;
  /**
   * Notifier owned by this instance. onCreate makes it the current one, so the registration in
   * init_ lands here and not in a notifier belonging to another component.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  /**
   * Entry point for creating the fragment: chain argument setters on the returned builder, then
   * call build.
   */
  public static FragmentBuilder_ builder()
  {
    return new FragmentBuilder_();
  }

  /**
   * Runs from onCreate while onViewChangedNotifier_ is the current notifier, so the static
   * registration adds this fragment to it. appLib is assigned before super.onCreate runs, so it is
   * already set when the superclass's onCreate executes.
   */
  private void init_(Bundle savedInstanceState)
  {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    this.appLib = CobraAppLib_.getInstance_(getActivity());
  }

  /**
   * Returns null instead of throwing when there is no content view. The unchecked generic result
   * takes whatever type the caller expects, so a widget of the wrong type shows up as a
   * ClassCastException at the caller.
   */
  public <T extends View> T internalFindViewById(int id)
  {
    if (this.contentView_ == null)
      return null;
    return this.contentView_.findViewById(id);
  }

  public void onCreate(Bundle savedInstanceState)
  {
    // replaceNotifier returns the notifier that was current before. Restoring it after
    // super.onCreate limits the swap to this fragment's init_ and superclass creation.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The superclass gets the first chance to build the view, and fragment_community_fleet is
    // inflated only if it returns null. attachToRoot is false because the fragment manager
    // attaches the returned view to the container itself.
    this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (this.contentView_ == null)
      this.contentView_ = inflater.inflate(R.layout.fragment_community_fleet, container, false);
    return this.contentView_;
  }

  /**
   * super.onDestroyView runs first, then every view reference is nulled so that the fragment
   * instance, which can outlive its view, does not hold the destroyed hierarchy. A later
   * onCreateView and onViewCreated pair fills the references again.
   */
  public void onDestroyView()
  {
    super.onDestroyView();
    this.contentView_ = null;
    this.overallScoreView = null;
    this.btdbInfo1 = null;
    this.icSPD = null;
    this.icRoadType = null;
    this.icAcc = null;
    this.icLinearAcc = null;
    this.icIdleTime = null;
    this.txtMyScore = null;
    this.txtAverageScore = null;
    this.txtSpeed = null;
    this.txtSpeed_2 = null;
    this.iconSpeed = null;
    this.iconSpeed_2 = null;
    this.txtRoadType = null;
    this.txtRoadType_2 = null;
    this.iconRoadType = null;
    this.iconRoadType_2 = null;
    this.txtAcc = null;
    this.txtAcc_2 = null;
    this.iconAcc = null;
    this.iconAcc_2 = null;
    this.txtLinearAcc = null;
    this.txtLinearAcc_2 = null;
    this.txtIdleTime = null;
    this.txtIdleTime_2 = null;
    this.iconLinearAcc = null;
    this.iconLinearAcc_2 = null;
    this.iconIdleTime = null;
    this.iconIdleTime_2 = null;
    this.txtScoreDesc = null;
    this.txtScoreValue = null;
    this.txtRatingSpeed = null;
    this.txtRatingSpeed_2 = null;
    this.txtRatingRoadType = null;
    this.txtRatingRoadType_2 = null;
    this.txtRatingAcc = null;
    this.txtRatingAcc_2 = null;
    this.txtRatingLinearAcc = null;
    this.txtRatingLinearAcc_2 = null;
    this.txtRatingIdleTime = null;
    this.txtRatingIdleTime_2 = null;
    this.txtScoreSpeed = null;
    this.txtScoreSpeed_2 = null;
    this.txtScoreRoadType = null;
    this.txtScoreRoadType_2 = null;
    this.txtScoreAcc = null;
    this.txtScoreAcc_2 = null;
    this.txtScoreLinearAcc = null;
    this.txtScoreLinearAcc_2 = null;
    this.txtScoreIdleTime = null;
    this.txtScoreIdleTime_2 = null;
    this.barBg = null;
    this.bar1 = null;
    this.bar2 = null;
    this.bar3 = null;
    this.infoButton = null;
  }

  /**
   * The notifier calls this from onViewCreated with this fragment as hasViews, so every lookup
   * searches contentView_. An id that is absent from the layout yields null rather than an error,
   * which is why the click handlers are attached only when their button was found. initViews runs
   * last, after every field has been assigned.
   */
  public void onViewChanged(HasViews hasViews)
  {
    this.overallScoreView = ((UsageView)hasViews.internalFindViewById(R.id.overallScoreView));
    this.btdbInfo1 = ((Button)hasViews.internalFindViewById(R.id.btdbInfo1));
    this.icSPD = ((TextView)hasViews.internalFindViewById(R.id.icSPD));
    this.icRoadType = ((TextView)hasViews.internalFindViewById(R.id.icRoadType));
    this.icAcc = ((TextView)hasViews.internalFindViewById(R.id.icAcc));
    this.icLinearAcc = ((TextView)hasViews.internalFindViewById(R.id.icLinearAcc));
    this.icIdleTime = ((TextView)hasViews.internalFindViewById(R.id.icIdleTime));
    this.txtMyScore = ((TextView)hasViews.internalFindViewById(R.id.txtMyScore));
    this.txtAverageScore = ((TextView)hasViews.internalFindViewById(R.id.txtAverageScore));
    this.txtSpeed = ((TextView)hasViews.internalFindViewById(R.id.txtSpeed));
    this.txtSpeed_2 = ((TextView)hasViews.internalFindViewById(R.id.txtSpeed_2));
    this.iconSpeed = ((TextView)hasViews.internalFindViewById(R.id.iconSpeed));
    this.iconSpeed_2 = ((TextView)hasViews.internalFindViewById(R.id.iconSpeed_2));
    this.txtRoadType = ((TextView)hasViews.internalFindViewById(R.id.txtRoadType));
    this.txtRoadType_2 = ((TextView)hasViews.internalFindViewById(R.id.txtRoadType_2));
    this.iconRoadType = ((TextView)hasViews.internalFindViewById(R.id.iconRoadType));
    this.iconRoadType_2 = ((TextView)hasViews.internalFindViewById(R.id.iconRoadType_2));
    this.txtAcc = ((TextView)hasViews.internalFindViewById(R.id.txtAcc));
    this.txtAcc_2 = ((TextView)hasViews.internalFindViewById(R.id.txtAcc_2));
    this.iconAcc = ((TextView)hasViews.internalFindViewById(R.id.iconAcc));
    this.iconAcc_2 = ((TextView)hasViews.internalFindViewById(R.id.iconAcc_2));
    this.txtLinearAcc = ((TextView)hasViews.internalFindViewById(R.id.txtLinearAcc));
    this.txtLinearAcc_2 = ((TextView)hasViews.internalFindViewById(R.id.txtLinearAcc_2));
    this.txtIdleTime = ((TextView)hasViews.internalFindViewById(R.id.txtIdleTime));
    this.txtIdleTime_2 = ((TextView)hasViews.internalFindViewById(R.id.txtIdleTime_2));
    this.iconLinearAcc = ((TextView)hasViews.internalFindViewById(R.id.iconLinearAcc));
    this.iconLinearAcc_2 = ((TextView)hasViews.internalFindViewById(R.id.iconLinearAcc_2));
    this.iconIdleTime = ((TextView)hasViews.internalFindViewById(R.id.iconIdleTime));
    this.iconIdleTime_2 = ((TextView)hasViews.internalFindViewById(R.id.iconIdleTime_2));
    this.txtScoreDesc = ((TextView)hasViews.internalFindViewById(R.id.txtScoreDesc));
    this.txtScoreValue = ((TextView)hasViews.internalFindViewById(R.id.txtScoreValue));
    this.txtRatingSpeed = ((TextView)hasViews.internalFindViewById(R.id.txtRatingSpeed));
    this.txtRatingSpeed_2 = ((TextView)hasViews.internalFindViewById(R.id.txtRatingSpeed_2));
    this.txtRatingRoadType = ((TextView)hasViews.internalFindViewById(R.id.txtRatingRoadType));
    this.txtRatingRoadType_2 = ((TextView)hasViews.internalFindViewById(R.id.txtRatingRoadType_2));
    this.txtRatingAcc = ((TextView)hasViews.internalFindViewById(R.id.txtRatingAcc));
    this.txtRatingAcc_2 = ((TextView)hasViews.internalFindViewById(R.id.txtRatingAcc_2));
    this.txtRatingLinearAcc = ((TextView)hasViews.internalFindViewById(R.id.txtRatingLinearAcc));
    this.txtRatingLinearAcc_2 = ((TextView)hasViews.internalFindViewById(R.id.txtRatingLinearAcc_2));
    this.txtRatingIdleTime = ((TextView)hasViews.internalFindViewById(R.id.txtRatingIdleTime));
    this.txtRatingIdleTime_2 = ((TextView)hasViews.internalFindViewById(R.id.txtRatingIdleTime_2));
    this.txtScoreSpeed = ((TextView)hasViews.internalFindViewById(R.id.txtScoreSpeed));
    this.txtScoreSpeed_2 = ((TextView)hasViews.internalFindViewById(R.id.txtScoreSpeed_2));
    this.txtScoreRoadType = ((TextView)hasViews.internalFindViewById(R.id.txtScoreRoadType));
    this.txtScoreRoadType_2 = ((TextView)hasViews.internalFindViewById(R.id.txtScoreRoadType_2));
    this.txtScoreAcc = ((TextView)hasViews.internalFindViewById(R.id.txtScoreAcc));
    this.txtScoreAcc_2 = ((TextView)hasViews.internalFindViewById(R.id.txtScoreAcc_2));
    this.txtScoreLinearAcc = ((TextView)hasViews.internalFindViewById(R.id.txtScoreLinearAcc));
    this.txtScoreLinearAcc_2 = ((TextView)hasViews.internalFindViewById(R.id.txtScoreLinearAcc_2));
    this.txtScoreIdleTime = ((TextView)hasViews.internalFindViewById(R.id.txtScoreIdleTime));
    this.txtScoreIdleTime_2 = ((TextView)hasViews.internalFindViewById(R.id.txtScoreIdleTime_2));
    // These four lookups have no cast, so the generic return type adapts to each field's declared
    // type.
    this.barBg = hasViews.internalFindViewById(R.id.barBg);
    this.bar1 = hasViews.internalFindViewById(R.id.bar1);
    this.bar2 = hasViews.internalFindViewById(R.id.bar2);
    this.bar3 = hasViews.internalFindViewById(R.id.bar3);
    this.infoButton = ((FloatingActionButton)hasViews.internalFindViewById(R.id.bh_overall_info_button));
    // The text button and the floating info button both lead to the same showInfo call.
    if (this.btdbInfo1 != null)
      this.btdbInfo1.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          CommunityFragment_.this.showInfo();
        }
      });
    if (this.infoButton != null)
      this.infoButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          CommunityFragment_.this.showInfo();
        }
      });
    initViews();
  }

  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    this.onViewChangedNotifier_.notifyViewChanged(this);
  }

  /**
   * On the main thread the superclass method runs at once. From any other thread it is posted to
   * the main thread through UiThreadExecutor with zero delay, and this call returns before the
   * dialog appears.
   */
  public void showProgressDialog(final int reqCode, final String message)
  {
    if (Thread.currentThread() == Looper.getMainLooper().getThread())
    {
      super.showProgressDialog(reqCode, message);
      return;
    }
    UiThreadExecutor.runTask("", new Runnable()
    {
      public void run()
      {
        CommunityFragment_.super.showProgressDialog(reqCode, message);
      }
    }
    , 0L);
  }

  /**
   * Uses the same thread check as showProgressDialog: a direct call on the main thread, otherwise
   * the call is queued to it.
   */
  public void dismissDefaultProgressDialog()
  {
    if (Thread.currentThread() == Looper.getMainLooper().getThread())
    {
      super.dismissDefaultProgressDialog();
      return;
    }
    UiThreadExecutor.runTask("", new Runnable()
    {
      public void run()
      {
        CommunityFragment_.super.dismissDefaultProgressDialog();
      }
    }
    , 0L);
  }

  /**
   * The dialog and tag are final so that the posted Runnable can capture them when the call is
   * deferred to the main thread.
   */
  public void dismissDialog(final DialogFragment dialogFragment, final String tag)
  {
    if (Thread.currentThread() == Looper.getMainLooper().getThread())
    {
      super.dismissDialog(dialogFragment, tag);
      return;
    }
    UiThreadExecutor.runTask("", new Runnable()
    {
      public void run()
      {
        CommunityFragment_.super.dismissDialog(dialogFragment, tag);
      }
    }
    , 0L);
  }

  /**
   * Same deferral as the two-argument overload, keyed only by tag.
   */
  public void dismissDialog(final String tag)
  {
    if (Thread.currentThread() == Looper.getMainLooper().getThread())
    {
      super.dismissDialog(tag);
      return;
    }
    UiThreadExecutor.runTask("", new Runnable()
    {
      public void run()
      {
        CommunityFragment_.super.dismissDialog(tag);
      }
    }
    , 0L);
  }

  /**
   * Unlike the dialog methods, this always posts, even from the main thread, so the update runs on
   * a later pass of the main loop and never inside the caller. The Runnable holds the same
   * JSONObject reference the caller passed, so changing that object before the task runs changes
   * what is shown.
   */
  public void fleetupdateView(final JSONObject customerInfos)
  {
    UiThreadExecutor.runTask("", new Runnable()
    {
      public void run()
      {
        CommunityFragment_.super.fleetupdateView(customerInfos);
      }
    }
    , 0L);
  }

  /**
   * build creates the concrete subclass rather than a bare CommunityFragment, so the view wiring
   * and main-thread dispatch above take effect.
   */
  public static class FragmentBuilder_ extends FragmentBuilder<CommunityFragment_.FragmentBuilder_, CommunityFragment>
  {
    public CommunityFragment build()
    {
      CommunityFragment_ fragment_ = new CommunityFragment_();
      // Arguments collected by the builder are set right after construction, before the fragment
      // can be attached, and the system keeps them when it recreates the fragment.
      fragment_.setArguments(this.args);
      return fragment_;
    }
  }
}
