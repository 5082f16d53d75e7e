/*
 * Shows a list view and four buttons for timed tasks, and turns each button press into a network
 * request sent on its own short-lived thread through GlobalNetworkManage.SendData. The add button
 * asks for the timed task list, while the delete, run and stop buttons each send requestMusicInfo
 * with an empty string. Arguments given to newInstance are read back in onCreate, and the host
 * context is kept as an Activity from onAttach.
 */
package com.example.spdapp;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

public class TimeFragment extends Fragment implements  View.OnClickListener {
	//当前View
	private View TimeTaskview;
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	private OnFragmentInteractionListener mListener;

	//控件
	ListView lxvTimeTask;
	Button btnTaskAdd;
	Button btnTaskDelete;
	Button btnTaskRun;
	Button btnTaskStop;

	protected Activity mActivity;

	public TimeFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment TimeFragment.
	 */
	public static TimeFragment newInstance(String param1, String param2) {
		// Arguments go in a Bundle rather than in fields so the system can hand them back when it
		// recreates the fragment through the empty constructor.
		TimeFragment fragment = new TimeFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is null when the fragment was built with the plain constructor instead of
		// newInstance, and then both params stay null.
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		TimeTaskview = inflater.inflate(R.layout.fragment_time, container, false);
		lxvTimeTask = (ListView)TimeTaskview.findViewById(R.id.lxv_time);

		btnTaskAdd = (Button)TimeTaskview.findViewById(R.id.button_addtask);
		btnTaskAdd.setOnClickListener(this);
		btnTaskDelete =(Button)TimeTaskview.findViewById(R.id.button_deletetask);
		btnTaskDelete.setOnClickListener(this);
		btnTaskRun = (Button)TimeTaskview.findViewById(R.id.button_runtask);
		btnTaskRun.setOnClickListener(this);
		btnTaskStop =(Button)TimeTaskview.findViewById(R.id.button_stoptask);
		btnTaskStop.setOnClickListener(this);
		return TimeTaskview;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_addtask:
				// Each press starts a fresh thread so the send stays off the UI thread. A quick
				// double tap starts two threads and sends the request twice.
				new Thread( new Runnable() {
					@Override
					public void run() {
						GlobalNetworkManage.SendData.requstGetTimeTaskList();
					}
				}).start();
				break;
			case R.id.button_deletetask:
				new Thread( new Runnable() {
					@Override
					public void run() {
						GlobalNetworkManage.SendData.requestMusicInfo("");
					}
				}).start();
				break;
			case R.id.button_runtask:
				new Thread( new Runnable() {
					@Override
					public void run() {
						GlobalNetworkManage.SendData.requestMusicInfo("");
					}
				}).start();
				break;
			case R.id.button_stoptask:
				new Thread( new Runnable() {
					@Override
					public void run() {
						GlobalNetworkManage.SendData.requestMusicInfo("");
					}
				}).start();
				break;
			default:
				break;
		}
	}
	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The cast throws ClassCastException if the fragment is attached to a context that is not
		// an Activity.
		this.mActivity = (Activity)context;

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// With the listener cleared, onButtonPressed does nothing until a listener is set again.
		mListener = null;
	}

	/**
	 * Callback through which an interaction in this fragment is
	 * passed on to a listener.
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}
}
