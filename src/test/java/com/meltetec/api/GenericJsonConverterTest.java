/*
 * Feeds JSON objects to the models' loadFromJson and checks the resulting fields. Single-quoted
 * input is accepted by org.json. Together the tests fix the mapping rules: snake_case keys fill
 * camelCase fields, numbers and text convert across types, unknown or mismatched values are
 * skipped, dates parse in two formats, and nested objects and arrays become model objects.
 */
package com.meltetec.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltetec.api.model.AccountDetails;
import com.meltetec.api.model.campaign.Campaign;
import com.meltetec.api.model.campaign.CampaignStats;
import com.meltetec.api.model.list.MemberInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The generic JSON mapping, through the models that rest on it. */
@RunWith(RobolectricTestRunner.class)
public class GenericJsonConverterTest {

    @Test
    public void accountDetailsMapsKeysAndConvertsValues() throws Exception {
        AccountDetails d = new AccountDetails();
        // Values are mixed across types: 1 and '0' for booleans, '250' for an Integer, null for a
        // String and an unparsable first_payment date. There is also a key with no field.
        d.loadFromJson(new JSONObject("{'user_id':'u1','username':null,'plan_type':'monthly',"
                + "'member_since':'2014-03-02 10:00:00','last_login':'2015-06-01T08:30:00+02:00','first_payment':'never',"
                + "'is_approved':1,'is_trial':'0','emails_left':'250','timezone':{'name':'GMT'},'no_such_key':5,"
                + "'contact':{'fname':'Robin','email':'r@shop.example'},"
                + "'orders':[{'order_id':7,'amount':'9.50','date':'2015-01-02T03:04:05Z','credits_user':0}]}"));
        assertEquals("u1", d.getUserId());
        // A JSON null leaves the field null rather than the text "null".
        assertNull(d.getUsername());
        // plan_type fills the PlanType enum by constant name.
        assertEquals(AccountDetails.PlanType.monthly, d.getPlanType());
        // 2.0 dates are GMT; ISO-8601 with an offset or Z also parses; anything else leaves null.
        assertEquals(1393754400000L, d.getMemberSince().getTime());
        assertEquals(1433140200000L, d.getLastLogin().getTime());
        // 'never' is not a date, so the field stays null and the load still succeeds.
        assertNull(d.getFirstPayment());
        // A number 1 and the text '0' both convert to Boolean.
        assertEquals(Boolean.TRUE, d.getIsApproved());
        assertEquals(Boolean.FALSE, d.getIsTrial());
        // The text '250' still fills an Integer field.
        assertEquals(Integer.valueOf(250), d.getEmailsLeft());
        // An object for a String field and a key with no field are skipped.
        assertNull(d.getTimezone());
        // contact becomes a nested object, with fname landing in the first name.
        assertEquals("Robin", d.getContact().getFirstName());
        // Orders become the non-static inner AccountPayments.
        AccountDetails.AccountPayments order = d.getPayments().get(0);
        // order_id and amount convert to number fields, even though amount arrives as the text
        // '9.50'.
        assertEquals(7, order.getOrderId());
        assertEquals(9.5, order.getAmount(), 0);
        assertEquals(1420167845000L, order.getDate().getTime());
    }

    @Test
    public void campaignStatsUsesRawKeysAndExclusions() throws Exception {
        CampaignStats s = new CampaignStats();
        s.loadFromJson(new JSONObject("{'id':'c1','emails_sent':10,'hard_bounces':1,'soft_bounces':1,"
                + "'syntax_errors':5,'facebook_likes':9,'unique_likes':2,"
                + "'opens':{'opens_total':6,'unique_opens':4,'last_open':'2016-03-01 10:00:00'},"
                + "'clicks':{'clicks_total':3,'unique_clicks':2}}"));
        // opens_total and clicks_total have no camelCase field: the raw key names it.
        assertEquals(6, s.getOpens());
        assertEquals(3, s.getClicks());
        assertEquals(4, s.getUniqueOpens());
        assertEquals(0.5f, s.getOpenRate(), 0);
        assertEquals(1456826400000L, s.getLastOpen().getTime());
        // Excluded keys, named in camelCase (syntaxErrors) and raw (facebook_likes), skip the generic pass.
        assertEquals(0, s.getSyntaxErrors());
        assertEquals(0, s.getFacebookLikes());
        // unique_likes is not excluded, so it maps normally beside the excluded facebook_likes.
        assertEquals(2, s.getUniqueLikes());
    }

    @Test
    public void campaignStatsLoadsTimewarpAndAbsplit() throws Exception {
        CampaignStats s = new CampaignStats();
        // With no absplit data loaded yet, the campaign does not count as an A/B split.
        assertFalse(s.isABSplitCampaign());
        s.loadFromJson(new JSONObject("{'emails_sent':10,"
                + "'timewarp':[{'sent':5,'opens':2,'last_open':'2016-03-01 10:00:00','last_click':null,'total':5}],"
                + "'absplit':{'bounces_a':1,'opens_b':4,'unique_opens_a':2}}"));
        // The timewarp array becomes a list of model objects, with the same date parsing and null
        // handling inside each element.
        assertEquals(5, s.getTimewarp().get(0).getSent());
        assertEquals(1456826400000L, s.getTimewarp().get(0).getLastOpen().getTime());
        assertNull(s.getTimewarp().get(0).getLastClick());
        // Loading an absplit object is enough to make this true.
        assertTrue(s.isABSplitCampaign());
        // Keys ending in _a and _b fill camelCase fields ending in A and B.
        assertEquals(1, s.getAbsplit().getBouncesA());
        assertEquals(4, s.getAbsplit().getOpensB());
        assertEquals(2, s.getAbsplit().getUniqueOpensA());
    }

    @Test
    public void campaignAndMemberTakeLooseValues() throws Exception {
        Campaign c = new Campaign();
        // title is a number, web_id is null and inline_css is the text '1'.
        c.loadFromJson(new JSONObject("{'id':'c9','type':'regular','status':'sent','title':42,'web_id':null,"
                + "'ecomm360':true,'is_child':1,'content_updated_time':'2016-03-01T10:00:00Z',"
                + "'recipients':{'list_id':'l1'},'settings':{'subject_line':'Hi','inline_css':'1'}}"));
        // A number loaded into a String field becomes its text.
        assertEquals("42", c.getTitle());
        // A null for an int field leaves the default 0.
        assertEquals(0, c.getWebId());
        assertTrue(c.ecomm360);
        // is_child given as 1 becomes true.
        assertTrue(c.isChild);
        assertEquals(1456826400000L, c.getContentUpdatedTime().getTime());
        // list_id and subject_line are read from the nested recipients and settings objects.
        assertEquals("l1", c.getListId());
        assertEquals("Hi", c.getSubject());
        assertTrue(c.isInlineCss());
        // Lower-case 'sent' reaches the upper-case SENT constant, as mixed-case 'Subscribed' does
        // for members below.
        assertEquals(Campaign.Status.SENT, c.getStatus());

        MemberInfo m = new MemberInfo();
        m.loadFromJson(new JSONObject("{'leid':'101','email':'a@x.example','status':'Subscribed',"
                + "'merges':{'FNAME':'Ann','LNAME':null}}"));
        // leid given as the text '101' becomes an int.
        assertEquals(101, m.getLeid());
        assertEquals(MemberInfo.MemberStatus.SUBSCRIBED, m.getStatus());
        // The FNAME and LNAME merge fields supply the first and last names, so a null LNAME gives
        // a null last name.
        assertEquals("Ann", m.getFirstName());
        assertNull(m.getLastName());
        // The merges object itself is also kept on the model.
        assertNotNull(m.merges);
    }
}
