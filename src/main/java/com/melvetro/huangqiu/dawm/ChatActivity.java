/*
 * Shows a one-to-one chat with the peer account named in the launching intent. It loads the stored
 * conversation from ChatDao into a scrollable column of message rows, sends new text and voice
 * messages, and appends incoming ones that arrive by broadcast. Each outgoing message is first
 * saved locally and drawn with a spinner, then posted to the server. The reply updates the stored
 * row and then hides the spinner or shows a failure icon, finding the row by the id text kept
 * inside it. The messages list and the scroll view's rows stay in the same order, and the shared
 * playingBubble field lets only one voice bubble play at a time.
 */
package com.melvetro.huangqiu.dawm;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.DateUtil;
import com.melvetro.huangqiu.dawm.util.FileUtil;
import com.melvetro.huangqiu.dawm.model.ImMsgModel;
import com.melvetro.huangqiu.dawm.model.Relation;
import com.melvetro.huangqiu.dawm.model.UserModel;
import com.melvetro.huangqiu.widget.CopyDialog;
import com.melvetro.huangqiu.widget.ElasticScrollView;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.image.NetworkImageView;
import com.garrivan.emotion.widget.EmotionMessageListener;
import com.garrivan.emotion.widget.EmotionTextView;
import com.garrivan.emotion.widget.EmotionView;
import com.garrivan.mp3.PlayBubble;
import com.garrivan.mp3.PlayBubble.BubbleListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity {
	
	/**
	 * In-memory copy of the shown messages, oldest at index 0, in the same order as the rows. It
	 * supplies the previous time for the 120-second timestamp rule and the oldest id for loading
	 * history.
	 */
	private List<ImMsgModel> messages =null;
	private ElasticScrollView scrollView = null;
	private EmotionView emotionView = null;
	private RelativeLayout titleLeftButton =  null;
	private View titleRightButton = null;
	private TextView titleView = null;
	private String myAccount = "";
	/**
	 * The peer's account from the intent extra "acc". It selects the stored conversation and
	 * filters incoming broadcasts.
	 */
	String peerAccount = "";
	private String peerName = "";
	private String peerAvatar = null;
	private LayoutInflater inflater = null;
	/**
	 * Created with the activity on the main thread, so posted tasks can touch views; it runs the
	 * delayed history load and the delayed scrolls.
	 */
	private Handler handler = new Handler();
	/**
	 * Supplies the name, avatar and profile fields used for the user's own rows and outgoing text
	 * messages.
	 */
	private Relation relation = null;
	/**
	 * The voice bubble that last started playing. Any bubble's playStart stops it before taking
	 * its place, and onDestroy stops it.
	 */
	private PlayBubble playingBubble = null;
	/**
	 * Registered near the end of onCreate and unregistered in onDestroy; it appends incoming
	 * messages while the chat is open.
	 */
	private ImChatReceiver receiver = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_online_layout);
		Intent intent = getIntent();
		peerAccount = intent.getStringExtra("acc");
		peerName = intent.getStringExtra("name") ;
		peerAvatar =  intent.getStringExtra("avatar");
		myAccount = ChatDao.getLoginAccount();
		
		
		// The user's messages to this peer that are still flagged '1' (sending) are set to '2' on
		// open. The row builders draw '2' with the failure icon, so a message left pending from an
		// earlier run shows as failed instead of spinning forever.
		String sql="update immessage set sendFlag = '2' where sendFlag = '1' and fromU = ? and toU = ? ";
		SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
		// Errors from the update are ignored so the screen still opens. The database is closed in
		// finally whether or not the update succeeded.
		try {
			db.execSQL(sql, new Object[] { myAccount, peerAccount });
		}catch (Exception e) {
		} finally {
			if(db != null){
				db.close();
			}
		}
		
		ChatDao.markConversationRead(myAccount,peerAccount);
		relation = ChatDao.getRelation(myAccount,myAccount);
		
		
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(peerName);
		
		titleLeftButton =  (RelativeLayout)findViewById(R.id.titleLeftButton);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleLeftButton.setOnClickListener(new  OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		titleRightButton = (View)findViewById(R.id.titleRightButton);
		titleRightButton.setVisibility(View.VISIBLE);
		titleRightButton.setOnClickListener(new  OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Does nothing when the peer account is null or blank; otherwise opens the peer's
				// detail screen with the account as "acc".
				if(peerAccount==null||peerAccount.trim().equals("")){
					return;
				 }
				 Intent intent = new Intent();
				 intent.setClass(ChatActivity.this, UserDetailActivity.class);
				 intent.putExtra("acc", peerAccount);
				 startActivity(intent);
			}
		});
		ImageView  titleRightButtonChild = (ImageView)findViewById(R.id.titleRightButtonChild);
		titleRightButtonChild.setImageResource(R.drawable.icon_user_info);
		
		
		scrollView = (ElasticScrollView)findViewById(R.id.scrollview);
		scrollView.setonRefreshListener(new  ElasticScrollView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// The history load runs 1000 ms after the pull, and refreshTask ends the pull
				// indicator itself; onDestroy removes a load that is still pending.
				handler.postDelayed(refreshTask, 1000);
				
			}
		}) ;
		scrollView.setOnScrollListen(new ElasticScrollView.ScrollListen() {
			
			@Override
			public void onScroll() {
				
			}
		});
		inflater = LayoutInflater.from(this);
		messages = new ArrayList<ImMsgModel>();
		// The DAO result replaces the empty list. If it returns null, no rows are built here.
		messages = ChatDao.getImMessages(myAccount, peerAccount);
		if(messages!=null){
		int size = messages.size();
		for (int i = 0; i < size; i++) {
			// A row's time is hidden when it follows the previous message by 120 seconds or less.
			// For times 10:00:00, 10:01:30 and 10:04:00, the first is shown (index 0), the second
			// is hidden (90 s) and the third is shown (150 s).
			if(i>0 && DateUtil.secondsBetween(messages.get(i-1).getTime(), messages.get(i).getTime())<=120){
				messages.get(i).setShowTime(false);
			}else{
				messages.get(i).setShowTime(true);
			}
			View view =null;
			// The sender decides the layout. The user's own messages get the relation avatar and
			// the "me" layout. Peer messages get the peer avatar, and type "3" uses the voice-only
			// layout while every other type uses the general peer layout.
			if(myAccount.equals(messages.get(i).getFromU())){
				messages.get(i).setAvatar(relation.getAvatar());
				view = createMeMessageView(messages.get(i));
			} else {
				messages.get(i).setAvatar(peerAvatar);
				createOtherMessageView(messages.get(i));
				 if("3".equals(messages.get(i).getType())){ //如果是 mp3 语音消息 
					 view =createOtherVoiceView(messages.get(i));
				 }else{
					 view = createOtherMessageView(messages.get(i));
				 }
			}
			// Appends at the end, so rows follow the query order.
			scrollView.addChild(view);
		}
		}
		emotionView = (EmotionView)findViewById(R.id.emotionView);
		emotionView.setListener(new EmotionMessageListener() {
			
			@Override
			public void onSend(String con) {
				// Blank or whitespace-only input is not sent.
				if (con.trim().equals("")) {
					return ;
				}
				// Each apostrophe is replaced with a closing double quotation mark before the text
				// is stored and sent.
				con = con.replaceAll("'", "”");
				// The payload carries the sender's profile from relation, the receiver account and
				// the content. Type "0" marks plain text, which the row builders show with
				// copy-on-long-press.
				JSONObject messageJson = new JSONObject();
				try {
					messageJson.put("sAcc", myAccount);
					messageJson.put("name", relation.getName());
					messageJson.put("avatar", relation.getAvatar());
					messageJson.put("personalized", relation.getPersonalized());
					messageJson.put("updatetime", relation.getUpdatetime());
					messageJson.put("rAcc", peerAccount);
					messageJson.put("con", con);
					messageJson.put("type", "0");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The local save returns the new row id, or null. Only with an id is the row
				// drawn, the input cleared and the request sent.
				String id = ChatDao.saveImMessageSending(messageJson);
				if (id != null) {
					addSentMessage(id, messageJson);
					
					try {
						emotionView.clearText();
						// The id is added after the row is drawn so the request carries it. The
						// reply handler in sendIM finds rows by the id in the response.
						messageJson.put("id", id);
						// 向 服务器发送命令 
						sendIM(messageJson);
						//向本地消息保存一份
						messageJson.put("name", peerName);
						// After sending, the same object is given the peer's name and avatar plus
						// the current time and saved a second time through saveMessageFromIm.
						messageJson.put("avatar", peerAvatar);
						messageJson.put("time", DateUtil.now());
						ChatDao.saveMessageFromIm(messageJson);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onVoiceRecorded(String dir, String fileName) {
				// A missing recording file stops the send with a toast.
				File file = new File(dir,fileName);
				if(!file.exists()){
					showToast(ChatActivity.this, "发送文件失败");
					return;
				}
				//语音文件转码 
				String data = FileUtil.fileToBase64(file.getAbsolutePath());
			     if (data == null ) {
			    	 showToast(ChatActivity.this, "获取语音文件失败文件失败");
					return;
				}
				JSONObject messageJson = new JSONObject();
				try {
					// Profile fields come from the logged-in user, not from relation; without a
					// logged-in user nothing is saved or sent. "con" holds the file name and
					// "data" the Base64 audio.
					UserModel loginUser = ChatDao.getLoginUser();
					if(loginUser == null){
						return ;
					}
					messageJson.put("sAcc", myAccount);
					messageJson.put("name", loginUser.getName());
					messageJson.put("avatar", loginUser.getAvater());
					messageJson.put("personalized", loginUser.getPersonalized());
					messageJson.put("updatetime", loginUser.getUpdateTime());
					messageJson.put("rAcc", peerAccount);
					messageJson.put("con", fileName);
					messageJson.put("data",data);
					messageJson.put("type", "2"); //2 代表 声音
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Follows the same save, draw, send and second-save order as the text path.
				String id = ChatDao.saveImMessageSending(messageJson);
				if (id != null) {
					addSentMessage(id, messageJson);
					
					try {
						messageJson.put("id", id);
						// 向 服务器发送命令 
						sendIM(messageJson);
						//向本地消息保存一份
						messageJson.put("name", peerName);
						messageJson.put("avatar", peerAvatar);
						messageJson.put("time", DateUtil.now());
						ChatDao.saveMessageFromIm(messageJson);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
		});
		
		//消息接收广播
		receiver = new ImChatReceiver();
		// The filter has a high priority, and only the chat-received action is accepted. From
		// Android 13 the receiver is registered as not exported, so broadcasts from other apps are
		// not delivered to it.
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000);
		filter.addAction("com.melvetro.huangqiu.dawm.receiver.IM_CHAT_RECEIVED_ACTION");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

		final View activityRootView = findViewById(R.id.activityRoot);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		        // The height difference is how much of the window the root layout no longer
		        // covers. For example, with a root view 1920 px tall and the layout at 1200 px,
		        // the difference of 720 exceeds 100 and is taken as the soft keyboard being open,
		        // so the list scrolls to the newest message.
		        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
		        if (heightDiff > 100) { // 软键盘显示了
		        	scrollToBottom();
		        }
		    }
		});
		// Scrolls to the newest message once the initial rows are added.
		scrollToBottom();
	}
	
	

	 @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	      switch (keyCode) {
	      case KeyEvent.KEYCODE_BACK:
	    	  // Back is first offered to the emotion panel. The activity finishes only when
	    	  // handleBackPress returns false, and the key is reported as not handled either way.
	    	  if(!emotionView.handleBackPress()){
	    		  finish();
	    	  }
	    	  return false;
	      default:
	          return super.onKeyDown(keyCode, event);
	      }
	  }
	 
	 @Override
	protected void onDestroy() {
		 // Removes a pending history load, stops any playing voice, unregisters the receiver, then
		 // cancels send requests by their tag before stopping the queue. A reply that arrives
		 // after this is not delivered, so rows are not touched after the screen is gone.
		 handler.removeCallbacks(refreshTask);
		 if(playingBubble!=null){
			 playingBubble.stopPlay();
		 }
		 unregisterReceiver(receiver);  
		 requestQueue.cancelAll("SEND_IM_MSG");
		 requestQueue.stop();
		super.onDestroy();
	}
	 /**
	  * 发送IM消息  
	  * @param imMessageJson
	  */
	 private void sendIM(JSONObject imMessageJson){
		String url = "http://203.0.113.10/BaseServer/client/sendIM.do" ;
		JsonObjectRequest request =  new JsonObjectRequest(url, imMessageJson, new Listener() {

			@Override
			public void onCancel() {

			}

			@Override
			public void onSuccess(Object response) {
				JSONObject res = (JSONObject)response;
				try {
					if("0".equals(res.getString("res"))) {
						String id = res.getString("id");
						String time = res.getString("time"); 
						// The row is updated only when the stored update reports success, so the
						// screen follows the database.
						boolean rtn = ChatDao.updateImMessageTime(id, time);
						if(rtn) {
							// The scroll view's first child holds all rows. Index 0 of that
							// container is skipped, matching refreshTask, which inserts history at
							// position 1, so the first child is not a message row.
							LinearLayout messageContainer = (LinearLayout)scrollView.getChildAt(0);
							int nums  = messageContainer.getChildCount();
							for (int i=1;i<nums;i++) {
								View childView = messageContainer.getChildAt(i);
								TextView idView = (TextView)childView.findViewById(R.id.msgid);
								String msgId = idView.getText().toString();
								if(msgId.equals(id)){
									childView.findViewById(R.id.sending).setVisibility(View.GONE);
									childView.findViewById(R.id.sendFail).setVisibility(View.GONE);
								}
							}
						}
					}else{
						// Any res other than "0" counts as a failure for the id in the response.
						String id = res.getString("id");
						boolean	rtn = ChatDao.markImMessageFailed(id);
						if(rtn){
							LinearLayout messageContainer = (LinearLayout)scrollView.getChildAt(0);
							int nums  = messageContainer.getChildCount();
							for (int i=1;i<nums;i++) {
							View childView = messageContainer.getChildAt(i);
							TextView idView = (TextView)childView.findViewById(R.id.msgid);
							String msgId = idView.getText().toString();
							if(msgId.equals(id)){
								childView.findViewById(R.id.sending).setVisibility(View.GONE);
								childView.findViewById(R.id.sendFail).setVisibility(View.VISIBLE);
							}
							}
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
		// A 10-second timeout with no retries, so a failed send is not posted twice.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0F));
		request.addHeader("Accept-Charset", "UTF-8");
		// The tag lets onDestroy cancel every pending send together.
		request.setTag("SEND_IM_MSG");
		requestQueue.add(request);
		 
	 }
	 /**
	  * 添加一条 自己发送的消息 
	  * @param id
	  * @param messageJson
	  */
	 private void addSentMessage(String id, JSONObject messageJson) {
			try {
				ImMsgModel model = new ImMsgModel();
				      model.setId(id);
					  model.setFromU(messageJson.getString("sAcc"));
					  model.setName(messageJson.optString("name", null));
				      model.setAvatar(messageJson.optString("avatar", null));
					  model.setContent(messageJson.getString("con"));
					  model.setType(messageJson.getString("type"));
					  model.setTime(DateUtil.now());
					  model.setToU(messageJson.getString("rAcc"));
					  model.setSendFlag("1");
					  // The first message in an empty chat always shows its time; later ones show
					  // it only after a gap of more than 120 seconds from the last one.
					  if (messages.size() == 0) { // 第一次增加
	    				   model.setShowTime(true);
	    			   }else {
						  if(DateUtil.secondsBetween(messages.get(messages.size()-1).getTime(), model.getTime())>120){
							  model.setShowTime(true);
						  }else{
							  model.setShowTime(false);
						  }
					}
					 messages.add(model);
				    
				View view = createMeMessageView(model);
				scrollView.addChild(view);
				scrollToBottom();
			} catch (JSONException e) {
				
			}
	 }
	
	

	 /**
	  * Inflates a row for the user's own message. Tapping the row hides the keyboard, and tapping
	  * the avatar opens InfoActivity. Type "0" shows text that can be copied; type "2" shows a
	  * voice bubble; any other type sets neither. The status icons follow sendFlag: "2" failed,
	  * "1" sending, anything else none.
	  */
	 private View createMeMessageView(final ImMsgModel message){
		 if(inflater == null){
			 inflater = LayoutInflater.from(this);
		 }
		 View itemView = inflater.inflate(R.layout.chat_me_talk_layout, null);
		 itemView.setOnClickListener(new  OnClickListener() {
			
			@Override
			public void onClick(View v) {
				emotionView.hideKeyboard();
			}
		});
		 
		 NetworkImageView avatar = (NetworkImageView)itemView.findViewById(R.id.avatar);
		 EmotionTextView content = (EmotionTextView)itemView.findViewById(R.id.content);
		 TextView time = (TextView)itemView.findViewById(R.id.time);
		 TextView msgid = (TextView)itemView.findViewById(R.id.msgid);
		 ProgressBar sending = (ProgressBar)itemView.findViewById(R.id.sending);
		 ImageView sendFail = (ImageView)itemView.findViewById(R.id.sendFail);
		 // The voice bubble in this layout; it is shown only for type "2" messages.
		 PlayBubble leftVoice  = (PlayBubble)itemView.findViewById(R.id.leftVoice);
		 avatar.setOnClickListener(new  OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ChatActivity.this, InfoActivity.class);
				startActivity(intent);
				
			}

		});
		 leftVoice.setBubbleListener(new  BubbleListener() {
			
			@Override
			public void playStoped(PlayBubble bubble) {
				
			}
			
			@Override
			public void playStart(PlayBubble bubble) {
				// Stops the bubble that was playing before recording the new one, so only one
				// voice message plays.
				if(playingBubble!=null){//停止正在播放的录音
					playingBubble.stopPlay()	;
				}
				playingBubble = bubble;
				
			}
			
			@Override
			public void playFail(PlayBubble bubble) {
				
			}
			

			@Override
			public void playCompletion(PlayBubble bubble) {
				
			}
		});
		 // The id stored in the row is what sendIM matches against the server reply.
		 msgid.setText(message.getId());
		 time.setText(DateUtil.formatShortTime(message.getTime()));
			if(message.isShowTime()){
				time.setVisibility(View.VISIBLE);	
			}else{
				// INVISIBLE rather than GONE, so the row keeps the space of the time label.
				time.setVisibility(View.INVISIBLE);
			}
		 avatar.setDefaultImageResId(R.drawable.default_avatar);
		 avatar.setImageUrl( "http://www.resource.example/ResourceServer/picture/images/" + message.getAvatar(), 
				 imageLoader);
		 if("0".equals(message.getType())){ //消息
		 content.setText(message.getContent());
		 content.setVisibility(View.VISIBLE);
		 leftVoice.setVisibility(View.GONE);
		 itemView.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					CopyDialog view = new CopyDialog(ChatActivity.this);
					view.setOnDialogListner(new CopyDialog.ButtonClickListener() {

						@Override
						public void onCopyClicked() {
							// Ignores copy taps that ClickUtil.isFastClick reports as too fast.
							if (ClickUtil.isFastClick()) {
								return;
							}
							ClipboardManager copy = (ClipboardManager) ChatActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);  
								copy.setText(message.getContent());
								
						}

					});
					view.setCancelable(true);
					view.setCanceledOnTouchOutside(true);
					view.show();
						
					
					return true;
				}
			});
		 } else if("2".equals(message.getType())){//声音
			 content.setVisibility(View.GONE);
			 // The content is the voice file name, and the id is parsed as an int, so a voice row
			 // needs a numeric id or parseInt throws.
			 leftVoice.setName(message.getContent(),Integer.parseInt(message.getId()));
			 leftVoice.setVisibility(View.VISIBLE);
		 }
		 
		 
		
		 if("2".equals(message.getSendFlag())){
			 sending.setVisibility(View.GONE);
			 sendFail.setVisibility(View.VISIBLE);
		 }else if("1".equals(message.getSendFlag())){
			 sending.setVisibility(View.VISIBLE);
			 sendFail.setVisibility(View.GONE);
		 }else{
			 sending.setVisibility(View.GONE);
			 sendFail.setVisibility(View.GONE);
		 }
		 
		return itemView;
	 }
	 
	 /**
	  * Inflates a row for a peer's text or voice message. The layout rules match
	  * createMeMessageView, but tapping the avatar opens the sender's detail screen.
	  */
	 private View createOtherMessageView( final ImMsgModel message){
		 if(inflater == null){
			 inflater = LayoutInflater.from(this);
		 }
		 View itemView = inflater.inflate(R.layout.chat_other_talk_layout, null);
		 itemView.setOnClickListener(new  OnClickListener() {
				
				@Override
				public void onClick(View v) {
					emotionView.hideKeyboard();
				}
			});
		
		 NetworkImageView avatar = (NetworkImageView)itemView.findViewById(R.id.avatar);
		 EmotionTextView content = (EmotionTextView)itemView.findViewById(R.id.content);
		 TextView time = (TextView)itemView.findViewById(R.id.time);
		 TextView msgid = (TextView)itemView.findViewById(R.id.msgid);
		 ProgressBar sending = (ProgressBar)itemView.findViewById(R.id.sending);
		 ImageView sendFail = (ImageView)itemView.findViewById(R.id.sendFail);
		
		 avatar.setOnClickListener(new  OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ChatActivity.this, UserDetailActivity.class);
				// The sender's account from the message is passed, not the peerAccount field.
				intent.putExtra("acc", message.getFromU());
				startActivity(intent);
				
			}
		});
		 PlayBubble rightVoice  = (PlayBubble)itemView.findViewById(R.id.rightVoice);
		 rightVoice.setBubbleListener(new  BubbleListener() {
			
			@Override
			public void playStoped(PlayBubble bubble) {
				
			}
			
			@Override
			public void playStart(PlayBubble bubble) {
				if(playingBubble!=null){//停止正在播放的录音
					playingBubble.stopPlay()	;
				}
				playingBubble = bubble;
				
			}
			
			@Override
			public void playFail(PlayBubble bubble) {
				
			}
			

			@Override
			public void playCompletion(PlayBubble bubble) {
				
			}
		});
		
		 msgid.setText(message.getId());
		 time.setText(DateUtil.formatShortTime(message.getTime()));
			if(message.isShowTime()){
				time.setVisibility(View.VISIBLE);	
			}else{
				time.setVisibility(View.INVISIBLE);
			}
		 avatar.setDefaultImageResId(R.drawable.default_avatar);
		 avatar.setImageUrl( "http://www.resource.example/ResourceServer/picture/images/" + message.getAvatar(), 
				 imageLoader);
		 if("0".equals(message.getType())){ //消息
		 content.setText(message.getContent());
		 content.setVisibility(View.VISIBLE);
		 rightVoice.setVisibility(View.GONE);
		 itemView.setOnLongClickListener(new  OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				CopyDialog view = new CopyDialog(ChatActivity.this);
				view.setOnDialogListner(new CopyDialog.ButtonClickListener() {

					@Override
					public void onCopyClicked() {
						if (ClickUtil.isFastClick()) {
							return;
						}
						ClipboardManager copy = (ClipboardManager) ChatActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);  
							copy.setText(message.getContent());
					}

				});
				view.setCancelable(true);
				view.setCanceledOnTouchOutside(true);
				view.show();
					
				
				return true;
			}
		});
		 }else if("2".equals(message.getType())){//声音
			 content.setVisibility(View.GONE);
			 // The file name and numeric id are passed the same way as in the user's own voice
			 // rows.
			 rightVoice.setName(message.getContent(),Integer.parseInt(message.getId()));
			 rightVoice.setVisibility(View.VISIBLE);
		 }
		 
		 if("2".equals(message.getSendFlag())){
			 sending.setVisibility(View.GONE);
			 sendFail.setVisibility(View.VISIBLE);
		 }else if("1".equals(message.getSendFlag())){
			 sending.setVisibility(View.VISIBLE);
			 sendFail.setVisibility(View.GONE);
		 }else{
			 sending.setVisibility(View.GONE);
			 sendFail.setVisibility(View.GONE);
		 }
		return itemView;
	 }
	 
	 /**
	  * Inflates the peer voice-only layout. Unlike the other builders it checks no type and always
	  * shows the bubble with the content as file name and the id as an int. Callers use it for
	  * type "3".
	  */
	 private View createOtherVoiceView( final ImMsgModel message){
		 if(inflater == null){
			 inflater = LayoutInflater.from(this);
		 }
		 View itemView = inflater.inflate(R.layout.chat_other_voice_help_layout, null);
		 itemView.setOnClickListener(new  OnClickListener() {
				
				@Override
				public void onClick(View v) {
					emotionView.hideKeyboard();
				}
			});
		
		 NetworkImageView avatar = (NetworkImageView)itemView.findViewById(R.id.avatar);
		 TextView time = (TextView)itemView.findViewById(R.id.time);
		 TextView msgid = (TextView)itemView.findViewById(R.id.msgid);
		 ProgressBar sending = (ProgressBar)itemView.findViewById(R.id.sending);
		 ImageView sendFail = (ImageView)itemView.findViewById(R.id.sendFail);
		
		 avatar.setOnClickListener(new  OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ChatActivity.this, UserDetailActivity.class);
				intent.putExtra("acc", message.getFromU());
				startActivity(intent);
				
			}
		});
		 PlayBubble rightVoice  = (PlayBubble)itemView.findViewById(R.id.rightVoice);
		 rightVoice.setBubbleListener(new  BubbleListener() {
			
			@Override
			public void playStoped(PlayBubble bubble) {
				
			}
			
			@Override
			public void playStart(PlayBubble bubble) {
				if(playingBubble!=null){//停止正在播放的录音
					playingBubble.stopPlay()	;
				}
				playingBubble = bubble;
				
			}
			
			@Override
			public void playFail(PlayBubble bubble) {
				
			}
			

			@Override
			public void playCompletion(PlayBubble bubble) {
				
			}
		});
		
		 msgid.setText(message.getId());
		 time.setText(DateUtil.formatShortTime(message.getTime()));
			if(message.isShowTime()){
				time.setVisibility(View.VISIBLE);	
			}else{
				time.setVisibility(View.INVISIBLE);
			}
		 avatar.setDefaultImageResId(R.drawable.default_avatar);
		 avatar.setImageUrl( "http://www.resource.example/ResourceServer/picture/images/" + message.getAvatar(), 
				 imageLoader);
		
			// 声音
			rightVoice.setName(message.getContent(), Integer.parseInt(message.getId()));
			rightVoice.setVisibility(View.VISIBLE);
		
		 
		 if("2".equals(message.getSendFlag())){
			 sending.setVisibility(View.GONE);
			 sendFail.setVisibility(View.VISIBLE);
		 }else if("1".equals(message.getSendFlag())){
			 sending.setVisibility(View.VISIBLE);
			 sendFail.setVisibility(View.GONE);
		 }else{
			 sending.setVisibility(View.GONE);
			 sendFail.setVisibility(View.GONE);
		 }
		return itemView;
	 }
	 
	 
	 /**
	  * Loads messages older than the first one shown and puts them at the top of the list and the
	  * view.
	  */
	 private Runnable refreshTask = new Runnable() {
		 
		
		
		@Override
		public void run() {
			// The pull indicator is ended first, so it also closes when there is nothing to load.
			scrollView.onRefreshComplete();
				if (messages == null || messages.size() <= 0) {
				return;
			}

			// Messages older than the current oldest id; this needs at least one loaded message,
			// which the check above ensures.
			List<ImMsgModel> prevMessages = ChatDao
					.getImMessagesBefore(myAccount,
							peerAccount,
							messages.get(0).getId());
			if(prevMessages!=null&&prevMessages.size()>0){
				int size = prevMessages.size();
				// Walks the batch from last to first, inserting each at list index 0 and view
				// position 1, so the batch ends up in its own order ahead of the old rows. For a
				// batch A, B, C: C goes in first, then B before it, then A, giving A, B, C, then
				// the older screen.
				for (int i = size;i>0; i--) {
					// The gap is measured inside the batch only; the first batch item (i == 1)
					// always shows its time.
					if(i>1 && DateUtil.secondsBetween(
							prevMessages.get(i-2).getTime(), prevMessages.get(i-1).getTime())<=120){
						prevMessages.get(i-1).setShowTime(false);
					}else{
						prevMessages.get(i-1).setShowTime(true);
					}
					messages.add(0, prevMessages.get(i-1) );
					View view = null;
					if(myAccount.equals(prevMessages.get(i-1).getFromU())){
						prevMessages.get(i-1).setAvatar(relation.getAvatar());
						view = createMeMessageView(prevMessages.get(i-1));
					}else{
						prevMessages.get(i-1).setAvatar(peerAvatar);
						// Peer rows pick their layout by type exactly as in onCreate.
						if("3".equals(prevMessages.get(i-1).getType())){
							
							view = createOtherVoiceView(prevMessages.get(i-1));
						}else {
							
							view = createOtherMessageView(prevMessages.get(i-1));
						}
					}
					scrollView.addChild( view , 1);
				}
			}
				
			
		}
	};

	/**
	 * The scroll waits 200 ms so rows just added are laid out before scrolling to the bottom.
	 */
	final void scrollToBottom() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		}, 200);
	}
	 /**
	  * Receives chat broadcasts while the screen is open. Every matching action marks the
	  * conversation read, but a row is added only when the message is from this peer to the user.
	  */
	 public class ImChatReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.melvetro.huangqiu.dawm.receiver.IM_CHAT_RECEIVED_ACTION".equals(intent
						.getAction())) {
					ChatDao.markConversationRead(myAccount,peerAccount);
					try {
						
						// Messages between other accounts are ignored here, though the read mark
						// above has already run.
						if(intent.getStringExtra("fromU").equals(peerAccount)&&
								intent.getStringExtra("toU").equals(myAccount)){
							JSONObject messageJson = new JSONObject();
							
							messageJson.put("id", intent.getStringExtra("id"));
							messageJson.put("sAcc", intent.getStringExtra("fromU")); // 发送方 帐号
							messageJson.put("name", intent.getStringExtra("name"));
							messageJson.put("avatar", intent.getStringExtra("avatar"));
							messageJson.put("con", intent.getStringExtra("content"));
							messageJson.put("type", intent.getStringExtra("type"));
							messageJson.put("time", intent.getStringExtra("time"));
							messageJson.put("rAcc", intent.getStringExtra("toU"));  // 接受方 帐号
							// sendFlag "0" means no spinner and no failure icon on the row.
							messageJson.put("sendFlag", "0");
							
							
							
							try {
								ImMsgModel model = new ImMsgModel();
								model.setId(messageJson.getString("id"));
								model.setFromU(messageJson.getString("sAcc"));
								model.setName(messageJson.getString("name"));
								model.setAvatar(peerAvatar );
								model.setContent(messageJson.getString("con"));
								model.setType(messageJson.getString("type"));
								model.setTime(messageJson.getString("time"));
								model.setToU(messageJson.getString("rAcc"));
								model.setSendFlag(messageJson.getString("sendFlag"));
								// Uses the same timestamp rule as addSentMessage, comparing the
								// message time from the broadcast with the last shown message.
								if(messages.size()==0){
									model.setShowTime(true);
								}else if(DateUtil.secondsBetween(messages.get(messages.size()-1).getTime(), model.getTime())>120){
									model.setShowTime(true);
								}else{
									model.setShowTime(false);
								}
								messages.add(model);
								View view = null;
								// Type "3" gets the voice-only layout; every other type uses the
								// general peer layout.
								if("3".equals(model.getType())){//录音 
									view = createOtherVoiceView(model); 
								}else{
									view = createOtherMessageView(model);
									
								}
							scrollView.addChild(view);
								scrollToBottom();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	
}
