/*
 * Shows one message thread as a list stacked from the bottom, with a compose bar that sends text,
 * picture ids, a location or a preset text through the API client on background tasks. onCreate
 * wires up the list, the adapter, the per-message action menu, the attach menu and the send
 * button. Each onResume restores the thread's draft, requests a location, rebuilds the list from
 * the local store and then refreshes the store from the server. updateMessageList is the one place
 * that pushes store ids into the adapter, and it uses a shift-and-add checksum so an unchanged
 * list is only redrawn. Drafts sit in a static cache keyed by thread id, and the location flow
 * joins the attach menu's confirm dialog, the locationWanted flag and case 61 of handleMessage.
 */
package app.messages;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.rl2code.api.ApiClient;
import com.rl2code.api.MessageBuilder;
import com.rl2code.api.impl.Enums;
import com.rl2code.api.impl.PRMsgAttachParamObj;

import net.jav.apps.romeolive2.Activitys.AGalleryOverview;
import net.jav.apps.romeolive2.AlphaImageButton;
import net.jav.apps.romeolive2.BaseActivity;
import net.jav.apps.romeolive2.ChatHost;
import net.jav.apps.romeolive2.CircleNumberView;
import net.jav.apps.romeolive2.PinnedSectionListView;
import net.jav.apps.romeolive2.R;

import app.adapter.MessageAdapter;
import app.contact.Draft;
import app.contact.LocationMessage;
import app.contact.ThreadMessage;
import android.util.LruCache;
import app.core.Account;
import app.core.ImageSaverHolder;
import app.core.MessageActions;
import app.events.MessageEvent;
import app.network.UrlHelper;
import app.task.BackgroundTask;
import app.task.StringTask;
import app.ui.ActionItem;
import app.ui.ActionMenu;
import app.ui.ActionSheet;
import app.ui.CheckItem;
import app.ui.HeaderItem;
import app.ui.MenuBuilder;
import app.util.DialogUtils;
import app.util.FormEncoder;
import app.util.FormField;
import app.util.HtmlUtils;

public final class MessageThreadActivity extends BaseActivity  {
	
	/**
	 * Built from a single code point through the String(int[], int, int) constructor, which emits
	 * a surrogate pair when the code point lies above the 16-bit char range; sent as the whole
	 * message text when thumbsUpVisible is true at send time.
	 */
	public static String thumbsUp = new String(new int[] { 0x1F44D },0,1);

	/**
	 * Static, so drafts outlive a recreated activity and are shared by every thread screen in the
	 * process; holds at most 10 thread ids and evicts the least recently used one.
	 */
	private static LruCache<Integer,Draft> drafts = new LruCache<Integer,Draft>(10);
	/**
	 * Picture ids for the next message. Picker results and restored drafts replace the whole list
	 * rather than filling it, so a saved Draft can hold this very list instance.
	 */
	ArrayList<String> selectedPictures = new ArrayList<String>();
	protected MessageAdapter adapter;
	ImageSaverHolder attachmentLoader;
	ActionMenu standardTextMenu;
	ActionMenu attachMenu;
	protected ThreadMessage selectedMessage;
	ScrollView scrollView;
	FrameLayout bottomBar;
	CircleNumberView attachCountView;
	private AlphaImageButton attachButton;
	private AlphaImageButton sendButton;
	EditText inputField;
	/**
	 * Set only by updateSendButton: true when the thread can send and both the text and the
	 * picture list are empty. It can never be true together with hasContent.
	 */
	boolean thumbsUpVisible;
	private boolean hasContent;
	/** Set when the user asks to send the location; other lookups send and show nothing. */
	private boolean locationWanted;
	private PinnedSectionListView listView;
	/**
	 * Checksum last pushed into the adapter by updateMessageList. Incrementing it after a send
	 * forces the next update to call setItems even when the ids are the same.
	 */
	long listChecksum;
	/**
	 * Number of real stored ids from the last updateMessageList, not counting the placeholder; the
	 * forward, delete-all and search menu items appear only when it is above zero.
	 */
	int messageCount;
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When inflation fails the method returns before any view field is assigned, so nothing
		// below runs.
		if (!inflateLayout(R.layout.listview)){
			showFatalError("Error inflating layout");
			return;
		} 
		
		this.listView = (PinnedSectionListView) findViewById(R.id.LVpanel);
		final ListView view = listView;
		// keep the newest message visible when the list height changes, e.g. when the keyboard opens
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    // Starts at 0, so the first layout pass only records the height; only a later pass
		    // that sees a different height posts the jump to the last row.
		    private int lastHeight;

		    @Override
		    public void onGlobalLayout() {
		        int nowHeight = view.getHeight();
		        if (lastHeight != 0) {
		            if ( lastHeight - nowHeight != 0) {
		                // Posted so that the selection runs after the current layout pass, once
		                // the list has its new height.
		                view.post(new Runnable() {
		                    @Override
		                    public void run() {
		                        view.setSelection(view.getAdapter().getCount() - 1);
		                    }
		                });
		            }
		        }
		        lastHeight = nowHeight;
		    }
		});
		
		adapter = new MessageAdapter(activity, this.listView);
		adapter.onEmpty = new Runnable() {
			@Override
			public void run() {
				sendCommand(12);
			}
		};
		adapter.setSession(getAccount());
		try {
			// Stacking from the bottom keeps short threads against the compose bar; any exception
			// from these three list settings is swallowed.
			listView.setStackFromBottom(true);
			listView.setItemsCanFocus(true);
			listView.setDividerHeight(0);
		} catch (Exception e) { 
		}
		
		
		// Builds a fresh menu for each tap. Copy and delete are always offered; lock or unlock
		// follows the message's locked flag; mark-spam appears only for incoming messages that are
		// on the server; show-profile appears only for incoming ones. The ids 3331 to 3337 are
		// matched in the listener below.
		adapter.itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View itemView,
					int position, long id) {
				selectedMessage = adapter.getMessage(position);
				if(selectedMessage != null) {
					ActionMenu menu = new ActionMenu(activity);
					menu.addItem(new ActionItem(activity, getString(R.string.copy), R.drawable.ics_copyclipboard, 3336));
					menu.addItem(new ActionItem(activity, getString(R.string.delete), R.drawable.ics_delete, 3333));
					
					if(selectedMessage.locked) {
						menu.addItem(new ActionItem(activity, getString(R.string.unlock), R.drawable.ics_pin, 3332));
					} else {
						menu.addItem(new ActionItem(activity, getString(R.string.lock), R.drawable.ics_pin, 3331));
					}
					if(selectedMessage.isOnServer() && !selectedMessage.outgoing) {
						menu.addItem(new ActionItem(activity, getString(R.string.markspam), R.drawable.ics_state_warning, 3337));
					}
					if(!selectedMessage.outgoing) {
						menu.addItem(new ActionItem(activity, getString(R.string.showprofile), R.drawable.ics_info, 3335));
					}

					menu.setListener(new ActionMenu.Listener() {
						@Override
						public void onAction(int position, final Object extra) {
							// The extra is cast to Integer and compared against the ids given to
							// the menu items above.
							final int actionId = (Integer)extra; 
							// Every action except show-profile needs selectedMessage to still be
							// set; show-profile opens the thread partner (thread.id), not the
							// sender of the message.
							if(selectedMessage != null) {
								if(actionId == 3336) {
									ThreadMessage msg = selectedMessage;
									try {
										ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
										clipboard.setText(msg.text);
									}catch(Exception e) { }
								}
								if(actionId == 3331) {
									setMessageLocked(selectedMessage,true);
								}
								if(actionId == 3332) {
									setMessageLocked(selectedMessage,false);
								}
								
								if(actionId == 3337) {
									final ThreadMessage msg = selectedMessage;
									// Fetches the message page first and opens the spam dialog
									// only if the page contains a userSetSpamScore onclick
									// handler; otherwise it shows the not-allowed error.
									activity.run(new StringTask("getSpamAction",UrlHelper.format("msg/?id=%s",msg.messageId)) {
										@Override
										protected void onPrepare() {
											progress().show(R.string.loading);
										}
	
										@Override
										protected void onResult(String markdown) {
											if(markdown.contains("onclick=\"userSetSpamScore")) {
												markSpamDialog(itemView, msg, markdown);
											} else {
												showError(getString(R.string.notallowed));
											}
										}
	
										@Override
										protected void onError(boolean hadError) {
											hideProgress();
										}
									});
								}
								
								if(actionId == 3333) {
									// A single-id set, because deleteMessages removes each id from
									// the set it is given once that id's delete succeeds.
									HashSet<Long> selectedMessages = new HashSet<Long>();
									selectedMessages.add(selectedMessage.localId);
									deleteMessages(selectedMessages);
								}
							}
							if(actionId == 3335) {
								openProfile(thread.id);
							}
						}
					});
					menu.show(itemView);
				}
			}
		};

		
		

		scrollView = (ScrollView) findViewById(R.id.ScrollView);
		
		bottomBar = (FrameLayout) findViewById(R.id.LLBottomContent);
		// The compose layout is inflated into bottomBar, and the counter, the two buttons and the
		// input field are all looked up inside it.
		activity.inflater().inflate(R.layout.msgbubblewrite, bottomBar);
		attachCountView = (CircleNumberView) bottomBar.findViewById(R.id.attachCount);
		attachButton = (AlphaImageButton) bottomBar.findViewById(R.id.attachButton);
		sendButton = (AlphaImageButton) bottomBar.findViewById(R.id.sendButton);
		inputField = (EditText) bottomBar.findViewById(R.id.editText);
		
		attachMenu = new ActionMenu(activity);
		attachMenu.addItem(new ActionItem(activity, getText(R.string.loc_send).toString(), R.drawable.ics_pin, 1));
		attachMenu.addItem(new ActionItem(activity, getText(R.string.topic_pictures).toString(), R.drawable.ics_picture_new, 2));
		// Quick-share is offered only when the partner id differs from the user's own id.
		if (this.thread.id != getAccount().userId.get().intValue()) {
			attachMenu.addItem(new ActionItem(activity, getText(R.string.quickshare) + ": " + getText(R.string.quickshare_grant).toString(), R.drawable.ics_share, 3));
		}
		attachMenu.setListener(new ActionMenu.Listener() {
			
			@Override
			public void onAction(int position, Object actionId) {
				// On confirm this shows a progress dialog, sets locationWanted and reloads. Case
				// 61 of handleMessage sends the location only while that flag is set and this
				// dialog is still showing.
				if((Integer)actionId == 1) {
					try {
					View.OnClickListener onYes = new View.OnClickListener() {
						@Override public void onClick(View view) {
							try {
								progress().show(R.string.loading);
								locationWanted = true;
								activity.reload();
							} catch (Exception ex) {
							}
						}
					};
					DialogUtils.confirm(activity, onYes, R.string.loc_send);
					} catch (Exception ex) {
					}
				}
				
				if((Integer)actionId == 2) {					
					MessageActions.share(activity, selectedPictures, AGalleryOverview.Mode.ROMEOID);
				}
				if((Integer)actionId == 3) {
					try {
						View.OnClickListener onYes = new View.OnClickListener() {
							@Override public void onClick(View view) {
								try {
									final int partnerId = thread.id;
									activity.progress().showProgress(R.string.progressing,R.string.sending,false,false);
									// The task key includes the partner id. onPostExecute
									// dismisses the progress dialog and returns early on failure
									// before it shows the sent notice.
									activity.run(new BackgroundTask("grantQS"+partnerId) {
										@Override protected Object doInBackground() throws InterruptedIOException {
											return getServices().api.grantQuickShare(getServices(),partnerId);
										}
										@Override protected void onPostExecute(Object result) {
											getActivity().progress().dismiss();
											if(isFailure(result)) return;
											FormEncoder.showMessage(getActivity(), getActivity().getText(R.string.quickshare_grant)+ ": " + getActivity().getText(R.string.sent), false);
										}
									});
								} catch (Exception ex) { 
								}
							}
						};
						DialogUtils.confirm(activity, onYes, R.string.quickshare_grant);
					} catch (Exception ex) {
					}
				}
				// Item 4 is added only by loadStandardTexts after preset texts were parsed, so
				// standardTextMenu exists whenever this item can be chosen.
				if((Integer)actionId == 4) {
					standardTextMenu.show(inputField);
				}
			}
		});
		
		// Starts disabled; updateSendButton enables it once the thread can send.
		sendButton.setEnabled(false);
		attachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attachMenu.show(view);
			}
		});
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// text is filled in onPrepare, from the input field or with thumbsUp, and read in
				// doInBackground, so the request depends on onPrepare having run first.
				activity.run(new BackgroundTask("sendMail") {
					String text = null;
					@Override
					protected Object doInBackground() throws InterruptedIOException {
						final ApiClient api = getServices().api;
						final Account account = getServices();
						final int partnerId = thread.id;
						// This is the field's list itself. Each id becomes one IMAGE attachment; a
						// null or empty list sends the text alone.
						final ArrayList<String> pictures = selectedPictures;
						MessageBuilder builder = new MessageBuilder();
						builder.params.text = text;

						if (pictures != null && !pictures.isEmpty()) {

							for(String imageId : pictures) {
								PRMsgAttachParamObj attachment = new PRMsgAttachParamObj();
								attachment.id = imageId;
								builder.addAttachment(Enums.ATTACHMENT.IMAGE, attachment);
							}
						}

						return api.sendMessage(account, builder.build(partnerId));
					}
					// Only a successful send clears the pictures, the counter, the input and the
					// draft. A failed send keeps everything for a retry.
					@Override protected void onPostExecute(Object result) {
						hideProgress();
						if(!isFailure(result)) {
							selectedPictures.clear();
							attachCountView.setText(null);
							inputField.setText("");
							clearDraft();
						}
						// Bumped whether or not the send succeeded, so the following
						// updateMessageList always sees a changed checksum and calls setItems.
						listChecksum++;
						refreshMessages();
					}
					@Override protected void onPrepare() {
						progress().show(R.string.sending);
						updateSendButton();
						// Saved before the send so the draft keeps the text if the send fails; a
						// success clears it in onPostExecute.
						saveDraft();
						if(thumbsUpVisible) {
							text = thumbsUp;
						} else {
							text = inputField.getText().toString();
						}
					}
				});
			}
		});
		
		// Every edit, including setText from a preset or a restored draft, re-evaluates the send
		// button.
		inputField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) { updateSendButton(); }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { }});
	}
	
	/**
	 * The draft is saved before the activity can be stopped, so onResume can restore it later.
	 */
	@Override protected final void onPause() {
		saveDraft();
		super.onPause();
	}

	/**
	 * Replaces an existing entry with a new Draft and never adds an entry for a thread that has
	 * none.
	 */
	final void clearDraft() {
		if(drafts.get(this.thread.id) != null) {
			drafts.put(this.thread.id, new Draft());
		}
	}

	/**
	 * Stores a draft when there is text or at least one picture, and otherwise clears it.
	 * d.pictures is assigned the same list object as selectedPictures, not a copy.
	 */
	final void saveDraft() {
		if(inputField != null && (inputField.length() > 0 || !selectedPictures.isEmpty())) {
			Draft d = new Draft();
			d.pictures = selectedPictures;
			d.text = inputField.getText().toString();
			drafts.put(this.thread.id,d);
		} else {
			clearDraft();
		}
	}
	
	@Override
	protected final void onResume() {
		super.onResume();

		// Profile loading and draft restore run only until isLoaded reports true; the calls after
		// this block run on every resume.
		if(!isLoaded()) {
			// After the partner profiles update, this sets the title and send button, then either
			// loads preset texts or hides the compose bar for threads that cannot send, and hands
			// the thread to the adapter.
			activity.run(new BackgroundTask("updateUsers"+this.thread.id) {
				@Override
				protected Object doInBackground() throws InterruptedIOException {
					getServices().profiles.update(thread);
					return null;
				}
				@Override
				protected void onPostExecute(Object result) {
					// draw menus and buttons
					updateTitle();
					updateSendButton();
					if(thread.canSend()) {
						loadStandardTextSelector();
					} else {
						bottomBar.setVisibility(View.GONE);
					}
					adapter.thread = thread;
					adapter.notifyDataSetInvalidated();
				}
			});

			// A draft is restored only into an empty compose bar, and only when its text and
			// picture list are both non-null. For example, a draft with text "hi" and one picture
			// id sets the input to "hi" and the counter to "1".
			if(inputField != null && inputField.length() == 0 && selectedPictures.isEmpty()) {
				Draft draft = drafts.get(this.thread.id);
				if (draft != null && draft.pictures != null && draft.text != null ){
					this.selectedPictures = draft.pictures;
					inputField.setText(draft.text);
					attachCountView.setText(selectedPictures.isEmpty() ? "" : Integer.toString(selectedPictures.size()));
					updateSendButton();
				}
			} else {
				clearDraft();
			}
		}
		
		// Runs on every resume: title, location request, list rebuilt from the store, server
		// refresh, unread count.
		updateTitle();
		requestLocation();
		updateMessageList();
		refreshMessages();
		activity.refreshUnread();
	}

	final void updateTitle() {
		if(thread != null) {
			this.setTitle(thread.title);
		}
	}
	
	@Override
	protected final void onDestroy() {
		// Cancels the attachment saver, releases the adapter, and cancels the two tasks keyed by
		// this thread id that onResume and refreshMessages start.
		super.onDestroy();
			try {
				if(attachmentLoader != null) {
					attachmentLoader.cancel();
					attachmentLoader = null;
				}
				adapter.release();
			} catch (Exception ex) { } 
		if(thread != null)
			activity.cancelTask("updateUsers" + this.thread.id);
		if(thread != null)
			activity.cancelTask("updateMessages" + this.thread.id);
	}

	@Override
	public final boolean onCreateMenu(MenuBuilder builder) {

		// In selection mode only delete-marked and cancel are offered. Otherwise block needs a
		// thread that can send, and forward, delete-all and search need at least one message.
		if(adapter != null && adapter.isSelecting()) {
			builder.add(3301, getText(R.string.deletemarked), R.drawable.ics_delete, 2);
			builder.add(3306, getText(R.string.cancel),R.drawable.ics_cancel, 2);
		} else {
			if(this.thread.canSend())
				builder.add(708, getText(R.string.block),R.drawable.ics_block, 0);
			builder.add(3304, getText(R.string.showprofile), R.drawable.ics_info, 1);
			if (this.messageCount > 0) {
				builder.add(3303, getText(R.string.forwardthread), R.drawable.ics_forwardmail, 0);
				builder.add(3301, getText(R.string.deleteall), R.drawable.ics_delete, 1);
				builder.add(3225, getText(R.string.topic_search), R.drawable.ics_search, 6);
			}
		}

		return true;
	}

	/**
	 * Used for both search callbacks: 3225 filters the adapter with the query string carried in
	 * extra, and 3226 clears the selection and resets the list position.
	 */
	private ActionMenu.Listener menuListener = new ActionMenu.Listener() {
		@Override
		public final void onAction(int position, final Object extra) {
			if(position == 3225) {
				adapter.getFilter().filter((String)extra);
			}
			if(position == 3226) {
				adapter.clearSelection();
				listView.setSelection(-1);
			}
		}
	};

	/**
	 * Returns false for any id not handled here, so the caller can process it.
	 */
	@Override public final boolean onMenuItemSelected(int itemId) {
		switch (itemId) {
		case 3300:
			refreshMessages();
			break;

		case 3301: // delete all
			try {
				View.OnClickListener onYes = new View.OnClickListener() {
					@Override public void onClick(View view) {
						try {
							// In selection mode only the marked ids are deleted; otherwise the
							// whole thread is deleted from the store.
							if(adapter.isSelecting()) {
								deleteMessages(adapter.selectedIds);
							} else {
								activity.run(new BackgroundTask("deleteAllMessages") {
									@Override
									protected Object doInBackground() throws InterruptedIOException {
										return getServices().store.deleteAllMessages(activity, thread.id);
									}
									@Override
									protected void onPostExecute(Object result) {
										hideProgress();
										selectedMessage = null;
										// A return of 0, meaning no messages are left or setItems
										// failed, switches to the empty-thread view.
										if(updateMessageList() == 0) {
											showEmptyThread();
										}
									}
									@Override
									protected void onPrepare() {
										// The adapter's ids, messages, loader and selection are
										// cleared before the store delete runs, so the list
										// empties right away.
										progress().show(R.string.sending);
										adapter.messageIds.clear();
										adapter.messages.clear();
										adapter.loader.reset();
										adapter.cancelSelection();
										adapter.refresh();
										adapter.notifyDataSetChanged();
									}
								});
							}
						} catch (Exception ex) {
						}
					}
				};
				DialogUtils.confirm(activity, onYes, R.string.deleteall);
			}catch (Exception ex) {
			}
			break;
		case 3306:
			adapter.cancelSelection();
			break;
		case 708: // block
			MessageActions.block(activity,thread.id,708,1);
			break;
		case 3304: // show profile
			openProfile(thread.id);
			break;
		case 3225:
			activity.searchController.setListeners(menuListener,menuListener);
			break;
		case 3303: // forward
			// Creates the ImageSaverHolder on first use and keeps it so that onDestroy can cancel
			// it. The result is cast to Boolean, and false shows a storage error.
			activity.run(new BackgroundTask("forwardAsMail") {
				@Override
				protected Object doInBackground() throws InterruptedIOException {
					if(attachmentLoader == null)  attachmentLoader = new ImageSaverHolder();
					return attachmentLoader.save(activity,thread.id);
				}
				@Override protected void onPostExecute(Object result) {
					Boolean save = (Boolean)result;
					hideProgress();
					if(!save) { showError("File access/create problem SDCARD"); }
				}
				@Override protected void onPrepare() {
					progress().show(R.string.loading);
				}
			});
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Does not call super, so back only clears the selection and detaches the search listeners.
	 */
	@Override
	public final void onBackPressed() {
		adapter.clearSelection();
		activity.searchController.setListeners(null, null);
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Takes picker results for request 525. The selection is replaced only when the extras
		// carry a selectedPictures list; the counter and send button are refreshed either way.
		if (requestCode == 525) {
			Bundle extras = data == null ? null : data.getExtras();
			if(extras != null && extras.getStringArrayList("selectedPictures") != null) {
				HtmlUtils.log(this, "returned from activity with selected pictures, resultCode=" + resultCode);
				selectedPictures = extras.getStringArrayList("selectedPictures");
			} else {
				HtmlUtils.log(this, "returned from activity WITHOUT selected pictures, resultCode=" + resultCode);
			}
			attachCountView.setText(selectedPictures.isEmpty() ? "" : Integer.toString(selectedPictures.size()));
			updateSendButton();
		}
	}
	/**
	 * Each link whose onclick calls chooseStandardText becomes a menu item. Group 1 is parsed as
	 * the integer id, and new Integer throws NumberFormatException for a non-integer. Group 2,
	 * with newlines turned into spaces, becomes the label. For example,
	 * onclick="chooseStandardText(7)" with the text Hello gives the item "Hello" with id 7.
	 */
	protected final void loadStandardTexts(String markdown) {
		standardTextMenu = new ActionMenu(activity);
		Pattern pattern = Pattern.compile("<a.*?onclick=\"chooseStandardText\\((.*?)\\)\">(.*?)</a>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(markdown);
		while(matcher.find()) {
			Integer value = new Integer(matcher.group(1));
			String name = HtmlUtils.toText(matcher.group(2).replace('\n',' '));
			standardTextMenu.addItem(new ActionItem(activity, name, R.drawable.ics_viewaslist, value));
		}
		// The attach menu gets its preset-text entry (id 4) only when at least one preset was
		// parsed.
		if(standardTextMenu.hasItems()) {
			attachMenu.addItem(new ActionItem(activity, getText(R.string.topic_textpre).toString(), R.drawable.ics_copyclipboard, 4));
		}

		standardTextMenu.setListener(new ActionMenu.Listener() {
			@Override
			public void onAction(int position, Object extra) {
				loadTextSegment((Integer)extra);
			}
		});
	}

	protected final void loadStandardTextSelector() {
		// Errors are ignored here, so a failed fetch simply leaves the attach menu without the
		// preset-text entry.
		activity.run(new StringTask("preloadWrite","msg/messageStandardTextSelector.ajax.php") {
			@Override protected void onResult(String markdown) {
				loadStandardTexts(markdown);	
			}
			@Override protected  void onError(boolean hadError) {
			}
		});
	}
	/**
	 * Requests the preset text for this id and partner. On success the result replaces the input,
	 * which also fires the text watcher; on error only the send button is refreshed.
	 */
	protected final void loadTextSegment(int textId) {
		activity.run(new StringTask("loadTexts","msg/ajaxTextSegment.php?textId="+textId+"&partnerId=" + thread.id) {
			@Override protected void onResult(String markdown) {
				inputField.setText(markdown);
			}
			@Override protected void onError(boolean hadError) {
				updateSendButton();
			}
		});
	}

	/**
	 * The two display styles and the second link's label drive the dialog: group 1 is the
	 * mark-spam link's display value and group 4 is the no-spam link's label. For example,
	 * display:none on the mark-spam link makes isSpam true. Without a match the defaults are
	 * unchecked and the label "SPAM".
	 */
	private void markSpamDialog(View anchor, final ThreadMessage msg, String markdown) {
		boolean isSpam = false;
		String spamText = "SPAM";
		Matcher matcher = Pattern.compile("id=\"markSpamLink.*?style=\"display:(.*?)\".*?>(.*?)<.*?id=\"markNoSpamLink.*?style=\"display:(.*?)\".*?>(.*?)<").matcher(markdown);
		if(matcher.find()) {
			// the "mark as spam" link is hidden when the message is already marked
			isSpam = "none".equals(matcher.group(1));
			spamText = HtmlUtils.decode(matcher.group(4));
			HtmlUtils.log(this, "found spam status: " + isSpam + ", spamText=" + spamText);
		} else {
			HtmlUtils.log(this, "not found spam status!");
		}
		final ActionSheet sheet = new ActionSheet(activity);
		sheet.addItem(new HeaderItem(activity, getString(R.string.markspam)));
		sheet.addItem(new CheckItem(activity, spamText, isSpam, 100));
		sheet.setOnDoneListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The message counts as spam when any item in the sheet is checked at Done.
				markSpam(msg, sheet.getChecked().size() > 0);
			}
		});
		sheet.show(anchor);
	}
	
	/**
	 * Sends the vote as "spam" or "regular" together with isSpam true or false; a response without
	 * a body tag is reported as an error.
	 */
	protected final void markSpam(ThreadMessage msg,boolean isSpam) {
		activity.run(new StringTask(
				"markSpamAction",
				UrlHelper.format("msg/ajaxSpamScore.php?id=%s&vote=%s&isSpam=%s",msg.messageId,isSpam ? "spam" : "regular",isSpam)
				) {
			@Override
			protected void onPrepare() {
				progress().show(R.string.sending);
			}
			@Override
			protected void onResult(String markdown) {
				if(!markdown.contains("<body")) {
					reportError();
				}
			}
			@Override
			protected void onError(boolean hadError) {
				hideProgress();
			}
		});
	}

	/**
	 * Deletes one id at a time from the local store. Each success removes its id from the passed
	 * set, which can be the adapter's selectedIds, so failed ids stay selected.
	 */
	private void deleteMessages(final HashSet<Long> ids) {
		activity.run(new BackgroundTask("deleteMessage") {
			// Captured before any removal. The progress dialog is determinate with range 0 to
			// total only when more than one message is deleted.
			protected int total = ids.size();
			@Override protected Object doInBackground() {
				return deleteIds();
			}

			@Override
			protected void onPostExecute(Object result) {
				hideProgress();
				// The selection is cancelled only when every id was deleted. For example, 3 ids
				// with 1 failure leave 1 id and keep the selection.
				if(ids.size() == 0) adapter.cancelSelection();
				activity.refreshList();
				selectedMessage = null;
				if(updateMessageList() == 0) {
					showEmptyThread();
				}
			}

			private Void deleteIds() {
				int count = 0;
				// Iterates over a copy because the loop removes entries from ids, and removing
				// from a HashSet while iterating over it throws ConcurrentModificationException.
				HashSet<Long> copy = new HashSet<Long>(ids);
				for (Long id : copy) {
					try {
						if(this.getServices().store.deleteMessage(activity, id)) {
							ids.remove(id);
						}
					} catch (Exception e) {
					}
					if(total > 1) {
						progress().setProgress(++count);
					}
				}
				return null;
			}
			@Override
			protected void onPrepare() {
				progress().showProgress(0, R.string.sending, true,total > 1);
				if(total > 1) {
					progress().setRange(0,total);
				}
			}
		});
	}

	/**
	 * Incoming messages that are on the server are locked by posting the overview form, and
	 * success is recognised by a messagelist form in the response. Local or outgoing messages are
	 * only updated in memory. Both paths stamp the modified time.
	 */
	final void setMessageLocked(final ThreadMessage message, final boolean locked) {
		activity.run(new BackgroundTask("lockMessage") {
			@Override
			protected Object doInBackground() throws InterruptedIOException {
				boolean result = true;
				if(!message.outgoing && message.isOnServer()) {
					ArrayList<FormField> formFields = new ArrayList<FormField>();
					formFields.add(new FormField("action", locked ? "save" : "unsave"));
					formFields.add(new FormField("actionviewpoint", message.outgoing ? "O" : "I"));
					formFields.add(new FormField("submit", "submit"));
					formFields.add(new FormField("messages[]", "" + message.messageId));

					String markdown = getAccount().postForm(activity, "mitglieder/messages/uebersicht.php", formFields);
					// A null response is treated as empty text, which counts as failure.
					if(markdown == null) markdown = "";
					if(markdown.contains("name=\"messagelist\"")) {
						message.setLocked(locked);
						message.setModified(getAccount().currentTime());
						result = true;
					} else {
						result = false;
					}
				} else {
					message.setLocked(locked);
					message.setModified(getAccount().currentTime());
					result = true;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Object result) {
				hideProgress();
				isFailure(result);
				selectedMessage = null;
				adapter.notifyDataSetChanged();
			}
			@Override
			protected void onPrepare() {
				progress().show(R.string.sending);				
			}
		});
	}

	final void updateSendButton() {
		// For example, a thread that can send with no pictures and empty text shows the enabled
		// thumbs-up icon; typing "a" switches to the send icon; a thread that cannot send gets
		// alpha 40, a disabled button and an unchanged icon.
		thumbsUpVisible = (this.thread.canSend() && selectedPictures.isEmpty() &&  inputField.length() == 0);
		hasContent = this.thread.canSend() && (!selectedPictures.isEmpty() || inputField.length() > 0);
		sendButton.setAlpha(hasContent || thumbsUpVisible ? 255 : 40);
		sendButton.setEnabled(hasContent || thumbsUpVisible);
		if(hasContent || thumbsUpVisible) {
			sendButton.setImageResource(thumbsUpVisible ? R.drawable.thumbsup_small : R.drawable.ics_sendnow);
		}
	}

	/**
	 * Marks the thread read, updates the store from the server in the background, then rebuilds
	 * the list. The task key is the one onDestroy cancels.
	 */
	final void refreshMessages() {
		activity.markRead(this.thread.id);
		activity.run(new BackgroundTask("updateMessages"+this.thread.id) {
			@Override
			protected Object doInBackground() {
				getServices().store.update(thread.id);
				return null;
			}
			@Override
			protected void onPostExecute(Object result) {
				updateMessageList();
			}
		});

	}

	protected final int updateMessageList() {

		// Ids are read from the local store, so this reflects whatever the last refreshMessages
		// stored.
		ArrayList<Long> ids = getAccount().store.getMessageIds(this.thread.id,null);

		messageCount = ids.size();
		// An empty thread gets a single -2 placeholder for the adapter. The loop below covers only
		// real ids, so the placeholder never enters the checksum.
		if(messageCount == 0) ids.add(-2L);
		long checksum = 0;
		// Each step shifts left once and adds id+1, with long overflow wrapping as Java arithmetic
		// does. For example, ids [5, 9] give 0*2+6 = 6, then 6*2+10 = 22.
		for(int i = 0;i < messageCount;i++) {
			checksum <<= 1;
			checksum += ids.get(i) + 1;
		}

		HtmlUtils.log(this, "new list checksum: " + HtmlUtils.toHex(checksum) + ", changed:" + (checksum != listChecksum) + " for " +this.thread.title);
		if(checksum != listChecksum) {
			listChecksum = checksum;
			try {
				adapter.setItems(ids);
				adapter.notifyDataSetChanged();
				listView.post(new Runnable() {
					@Override public void run() {
						listView.setSelection(adapter.getCount()-1);
					}
				});
				
			} catch (Exception e) { 
				// If the adapter throws while taking the new ids, the method reports 0 messages.
				return 0;
			}
		} else {
			adapter.notifyDataSetChanged();
		}

		return messageCount;
	}
	
	/**
	 * Cases 43, 100 and 103 refresh the list only while the screen is resumed and not busy, and
	 * 100 and 103 also request a location. Case 61 handles a location result. Every other message
	 * goes to the superclass.
	 */
	@Override
	protected final void handleMessage(Message msg) {
		switch (msg.what) {
		case 43:
			if(isResumed() && !isBusy()) {
				updateMessageList();
				refreshMessages();
			}
			break;
		case 100:
		case 103:
			if(isResumed() && !isBusy()) {
				requestLocation();
				updateMessageList();
				refreshMessages();
			}
			break;
		case 61:
			MessageEvent event = (MessageEvent)msg.obj;
			if(!locationWanted) {
				break;
			}
			// The flag is consumed by the first location result after the request, whether or not
			// that result is sent.
			locationWanted = false;
			if(!event.failed)
			{
				// A location result is sent only when the user asked for it and its progress dialog,
				// which the attach menu's location item opens before reloading, is still showing.
				final LocationMessage message = (LocationMessage)event.payload;
				if(progress().isShowing()) {
					progress().dismiss();
					activity.run(new BackgroundTask("sendMessage"){
						@Override
						protected Object doInBackground() throws InterruptedIOException {
							final ApiClient api = getServices().api;
							final Account account = getServices();
							final int partnerId = thread.id;

							Location location = message.location;
							MessageBuilder builder = new MessageBuilder();
							// The coordinates are narrowed from double to float for the
							// attachment, which is flagged with sensor set to true.
							final float latitude = (float)location.getLatitude();
							final float longitude = (float)location.getLongitude();

							PRMsgAttachParamObj attachment = new PRMsgAttachParamObj();
							attachment.longitude = longitude;
							attachment.lat = latitude;
							attachment.sensor = true;
							builder.addAttachment(Enums.ATTACHMENT.LOCATION, attachment);

							return api.sendMessage(account, builder.build(partnerId));
						}
						@Override protected void onPostExecute(Object result) {
							hideProgress();
							isFailure(result);
							refreshMessages();
						}
						@Override protected void onPrepare() {
							progress().show(R.string.sending);
						}
					});
					progress().dismiss();
				}
			} else {
				// A failed lookup closes the dialog opened by the location item and shows an
				// error.
				progress().dismiss();
				showError("No location found");
			}
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}
	
	private void requestLocation() {
		// Dispatches a MessageEvent with id 0 and a null payload through dispatchEvent; see
		// locationWanted for when a result is sent.
		dispatchEvent(new MessageEvent(0L, null));
	}
	final void openProfile(int userId) {
		// The embedded host's profile view is used only when isLegacy is false and the hosting
		// activity is a ChatHost; otherwise MessageActions opens the profile.
		if(!isLegacy && this.activity instanceof ChatHost) {
			((ChatHost)activity).showUserProfile(userId);
		} else {
			MessageActions.showProfile(activity,userId);
		}
	}
}
