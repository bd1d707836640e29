/*
 * RecyclerView adapter whose rows, count and ids are all read live from
 * DescargaContainer.getDescargas, so that list is the only data source. cambios is the refresh
 * entry point. On the UI thread it redraws one row or all of them, recounts downloads by state,
 * shows the summed speed through the listener's title, and asks for a menu update when the counts
 * change. ping swaps the activity used for these lookups and for posting to the UI thread.
 */
package com.lansaza.downloader;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lansaza.downloader.objects.Descarga;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Descarga} and makes a call to the
 * specified {@link OnListFragmentInteractionListener}.
 */
public class DescargaRecyclerViewAdapter extends RecyclerView.Adapter<DescargaRecyclerViewAdapter.ViewHolder> {

  public static final String TAG = "DescargaRecycler";
  private Activity mActivity;

  private final OnListFragmentInteractionListener mListener;
  /**
   * Set only inside cambios, so they stay 0 until its first run.
   */
  private int paused = 0, downloading = 0, completed = 0;

  public DescargaRecyclerViewAdapter(Activity c, OnListFragmentInteractionListener listener) {
    mListener = listener;
    mActivity = c;
  }

  public int getPaused() {
    return this.paused;
  }
  public int getDownloading() {
    return this.downloading;
  }
  public int getCompleted() {
    return this.completed;
  }

  /**
   * Later lookups, string resources and runOnUiThread calls use the activity given here.
   */
  public void ping(Activity a){
    this.mActivity = a;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_descarga, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {
    // The position indexes the same list that getItemCount measures, so both must see the same
    // contents.
    holder.mItem = DescargaContainer.getDescargas(this.mActivity).get(position);
    Descarga item = holder.mItem;
    // Filling the row's views is handed to the item's pinta method, along with the activity and
    // this holder.
    item.pinta(this.mActivity, holder);

    holder.mView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // holder.mItem is read when the click happens, so a holder bound again later reports its
        // new item.
        if (null != mListener) {
          mListener.itemClick(holder.mItem);
        }
      }
    });
  }

  @Override
  public long getItemId(int position) {
    // The item id is the database id of the download at that position.
    return DescargaContainer.getDescargas(mActivity).get(position).getId();
  }

  /**
   * Scans the rows for a matching id. With ids 5, 7 and 9, a download with id 9 gives 2. If there
   * is no match it returns 0, so the first row is refreshed.
   */
  public int getPosition(Descarga d){
    int cant = this.getItemCount();
    int i = 0;
    boolean found = false;

    while (i < cant && !found) {
      found = this.getItemId(i) == d.getId();
      if (!found) {
        i++;
      }
    }

    if(!found)
      i = 0;

    return i;
  }

  /**
   * A null download redraws the whole list, and any other value redraws only its row. Either way
   * the counts and title are worked out again.
   */
  public void cambios(final Descarga des) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (des != null) {
          int changed = DescargaRecyclerViewAdapter.this.getPosition(des);
          DescargaRecyclerViewAdapter.this.notifyItemChanged(changed);
        } else {
          DescargaRecyclerViewAdapter.this.notifyDataSetChanged();
        }
        try {
          // The old counts are kept so that updateMenu runs only when a count actually changes.
          int oldComp = completed,
              oldCor = downloading,
              oldPau = paused;

          DescargaRecyclerViewAdapter.this.completed = 0;
          DescargaRecyclerViewAdapter.this.downloading = 0;
          DescargaRecyclerViewAdapter.this.paused = 0;
          double velocidad = 0;

          ArrayList<Descarga> lista = DescargaContainer.getDescargas(DescargaRecyclerViewAdapter.this.mActivity);
          if (lista.size() > 0) {
            DescargaRecyclerViewAdapter.this.mListener.hasItems();
          }
          for(Descarga d : lista) {
            // Downloads in any other state are not counted.
            switch (d.getEstado()) {
              case Constants.STATE_COMPLETE:
                DescargaRecyclerViewAdapter.this.completed++;
                break;
              case Constants.STATE_DOWNLOADING:
                DescargaRecyclerViewAdapter.this.downloading++;
                // Speed is summed only over downloads that are in progress.
                velocidad += d.getSpeed();
                break;
              case Constants.STATE_STOPPED:
                DescargaRecyclerViewAdapter.this.paused++;
                break;
            }
          }

          if (velocidad > 0) {
            // The sum is rounded, so 120.6 shows as 121 KB/s after the speed label.
            DescargaRecyclerViewAdapter.this.mListener.changeTitle(mActivity.getString(R.string.speed) + " " + Math.round(velocidad) + " KB/s");
          } else {
            DescargaRecyclerViewAdapter.this.mListener.changeTitle(mActivity.getString(R.string.app_name));
          }

          if (oldComp != completed || oldCor != downloading || oldPau != paused)
            DescargaRecyclerViewAdapter.this.mListener.updateMenu();

        } catch (Exception ex) {
          // Any exception from the container or the listener is logged here and does not leave the
          // runnable.
          Log.e(TAG, "Error: " + ex.getLocalizedMessage(), ex);
        }
      }
    });

  }

  @Override
  public int getItemCount() {
    return DescargaContainer.getDescargas(this.mActivity).size();
  }

  /**
   * Looks up the row's views once when the holder is made. mItem is set again each time the holder
   * is bound.
   */
  public class ViewHolder extends RecyclerView.ViewHolder {
    public final View mView;
    public final TextView nombre, descripcion, downloaded, speed, currentSpeed, avgSpeedLabel, curSpeedLabel, total;
    public final ProgressBar pb;
    public final LinearLayout linearThreads, linearFila, linearSpeed;
    public Descarga mItem;

    public ViewHolder(View view) {
      super(view);
      mView = view;
      nombre = view.findViewById(R.id.txtNombre);
      descripcion = view.findViewById(R.id.tvDescripcion);
      downloaded = view.findViewById(R.id.tvDownloaded);
      speed = view.findViewById(R.id.tvAvgSpeed);
      currentSpeed = view.findViewById(R.id.tvCurSpeed);
      avgSpeedLabel = view.findViewById(R.id.textView1);
      curSpeedLabel = view.findViewById(R.id.textView2);
      linearSpeed = view.findViewById(R.id.linearSpeed);
      total = view.findViewById(R.id.tvTotal);
      pb = view.findViewById(R.id.progress);
      linearThreads = view.findViewById(R.id.linearThreads);
      linearFila = view.findViewById(R.id.linearFila);
    }

    @Override
    public String toString() {
      return super.toString() + " '" + nombre.getText() + "'";
    }
  }

  /**
   * Callbacks for the adapter. itemClick gets the tapped download, changeTitle gets the new title
   * text, updateMenu runs when the counts change, and hasItems runs on each refresh while the list
   * is not empty.
   */
  public static abstract class OnListFragmentInteractionListener {
    public abstract void itemClick(Descarga item);
    public abstract void changeTitle(String nuevoTitulo);
    public abstract void updateMenu();
    public abstract void hasItems();
  }
}
