/*
 * Exercises the static DAO helpers against the app's database: a login sync with friend adds,
 * renames and deletes; a help topic with nested replies that is then accepted and partly deleted;
 * and the click guard's time window. The asserts pin how server JSON maps to stored rows and the
 * order in which rows come back.
 */
package com.melvetro.huangqiu.dawm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.melvetro.huangqiu.dawm.model.HelpReplyModel;
import com.melvetro.huangqiu.dawm.model.HelpTopicModel;
import com.melvetro.huangqiu.dawm.model.UserModel;
import com.melvetro.huangqiu.dawm.sort.CharacterParser;
import com.melvetro.huangqiu.dawm.sort.UserComparator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local database rules, on the app's own SQLite database (DawmApplication's DatabaseHelper). */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {

	private static final String ME = "13800000001";

	@Test
	public void loginSyncGivesTheUserAndItsFriendsSortedByPinyin() throws Exception {
		// Three friends are added, one renamed and one deleted; the deleted one then appears under
		// type 1, and only two remain under type 0.
		ChatDao.syncLoginAndRelations(new JSONObject("{user:{acc:'" + ME + "',name:'我'},"
				+ "fadd:[{myacc:'" + ME + "',acc:'13800000002',name:'张三'},{myacc:'" + ME + "',acc:'13800000003',name:'李四'},"
				+ "{myacc:'" + ME + "',acc:'13800000004',name:'王五'}],"
				+ "fupdate:[{acc:'13800000002',name:'艾米'}],fdelete:[{acc:'13800000004'}]}"));
		assertTrue(ChatDao.hasLoginUser());
		assertEquals(ME, ChatDao.getLoginAccount());
		assertEquals("王五", ChatDao.getRelationsByType(ME, "1").get(0).getName());

		// FriendsActivity's sort: first pinyin letter, then UserComparator
		List<UserModel> friends = ChatDao.getRelationsByType(ME, "0");
		for (UserModel friend : friends) {
			// Each sort letter is the upper-cased first character of the converted name;
			// UserComparator orders by it, which puts the renamed friend before the other one.
			friend.setSortLetters(CharacterParser.getInstance().convert(friend.getName()).substring(0, 1).toUpperCase());
		}
		Collections.sort(friends, new UserComparator());
		assertEquals("艾米", friends.get(0).getName());
		assertEquals("李四", friends.get(1).getName());
		assertEquals(2, friends.size());

		ChatDao.clearLoginList();
		assertFalse(ChatDao.hasLoginUser());
	}

	@Test
	public void myHelpTopicLoadsBackInOrderAndAcceptAndDeleteUpdateIt() throws Exception {
		// getMyHelpDetail.do answer
		assertTrue(HelpDao.saveMyHelpTopicWithReplies(new JSONObject("{res:'0',topic:{tid:'7',account:'" + ME
				+ "',content:'求助',picture:'a.jpg,b.jpg',backid:'',answer:'3'},reply:["
				+ "{rid:'11',topicid:'7',parentid:'',name:'张三',content:'一'},"
				+ "{rid:'12',topicid:'7',parentid:'11',name:'李四',content:'二'},"
				+ "{rid:'13',topicid:'7',parentid:'',name:'王五',content:'三'}]}")));
		// The comma-separated picture field becomes a two-URL list, the answer count 3 gets a
		// suffix for display, and an empty backid means unsolved.
		HelpTopicModel topic = HelpDao.loadMyHelpTopic("7");
		assertEquals(Arrays.asList("a.jpg", "b.jpg"), topic.getPictureUrls());
		assertEquals("3人回答", topic.getAnswer());
		assertFalse(topic.isSolve());
		// Replies come back with rid 13 first and 11 last; reply 12, whose parentid is 11, carries
		// the name of reply 11's author in replyWho.
		List<HelpReplyModel> replies = HelpDao.loadMyHelpReplies("7");
		assertEquals("13", replies.get(0).getRid());
		assertEquals("@张三:", replies.get(1).getReplyWho());
		assertEquals("11", replies.get(2).getRid());

		// acceptHelpReply.do and deleteHelpReply.do answers
		HelpDao.updateMyTopicBackid(new JSONObject("{res:'0',tid:'7',rid:'13'}"));
		assertTrue(HelpDao.loadMyHelpTopic("7").isSolve());
		// Deleting reply 11 also drops reply 12, which answered it, so only 13 is left.
		List<HelpReplyModel> left = HelpDao.removeMyHelpReplyAlt(new JSONObject("{res:'0',tid:'7',rid:'11'}"));
		assertEquals(1, left.size());
		assertEquals("13", left.get(0).getRid());
	}

	@Test
	public void clickGuardRefusesASecondClickInsideItsWindow() {
		// The first call is not fast; a call 100 ms later counts as a double click, and one a
		// further 500 ms later does not.
		assertFalse(ClickUtil.isFastClick());
		SystemClock.sleep(100);
		assertTrue(ClickUtil.isFastDoubleClick());
		SystemClock.sleep(500);
		assertFalse(ClickUtil.isFastClick());
	}
}
