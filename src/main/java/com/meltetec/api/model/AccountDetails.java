/*
 * Holds an account profile loaded from one JSON object. loadFromJson first hands the object to the
 * inherited populateObjectFromJson, with several keys excluded. It then fills three of them by
 * hand: the plan type from plan_type, the contact from the nested contact object, and the payment
 * list from the orders array. The getters return the stored values, and any wrapper-typed field
 * the JSON never set stays null.
 */
package com.meltetec.api.model;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountDetails extends GenericJsonConverter {
    /**
     * Constants are found by their lowercase names through valueOf, so plan_type must read
     * monthly, payasyougo or free; the text passed to each constant is only what toString returns.
     */
    public enum PlanType {
        monthly("Monthly"),
        payasyougo("Pay as you go"),
        free("Free");

        String mPlanType;

        PlanType(String planType) {
            mPlanType = planType;
        }

        public String toString() {
            return mPlanType;
        }
    }

    private String userId;
    private String username;
    private Date memberSince;
    private Boolean isApproved;
    private Boolean isTrial;
    private String timezone;
    private PlanType planType;
    private Integer emailsLeft;
    private Boolean pendingMonthly;
    private Date firstPayment;
    private Date lastPayment;
    private Integer timesLoggedIn;
    private Date lastLogin;
    private String affiliateLink;
    private AccountContact contact;
    private List<AccountPayments> payments;

    @Override
    public void loadFromJson(JSONObject result) throws JSONException {
        // Keys listed after the flag are left out of the generic pass; some of them are read by
        // hand below.
        populateObjectFromJson(this, result, true, "orders", "rewards", "modules", "contact", "planType");

        // getString throws JSONException when plan_type is absent, and valueOf throws
        // IllegalArgumentException for any other value, so an unknown plan aborts the load.
        String planTypeStr = result.getString("plan_type");
        planType = PlanType.valueOf(planTypeStr);

        // A contact object is always created, and getJSONObject throws if contact is missing or is
        // not an object.
        contact = new AccountContact();
        populateObjectFromJson(contact, result.getJSONObject("contact"), true);

        // A missing or null orders value leaves payments null rather than an empty list.
        if (!result.isNull("orders")) {
            payments = extractObjectsFromArray(AccountPayments.class, result.getJSONArray("orders"));
        }

    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public Date getMemberSince() {
        return memberSince;
    }

    public Boolean getIsApproved() {
        return isApproved;
    }

    public Boolean getIsTrial() {
        return isTrial;
    }

    public String getTimezone() {
        return timezone;
    }

    public PlanType getPlanType() {
        return planType;
    }

    public Integer getEmailsLeft() {
        return emailsLeft;
    }

    public Boolean getPendingMonthly() {
        return pendingMonthly;
    }

    public Date getFirstPayment() {
        return firstPayment;
    }

    public Date getLastPayment() {
        return lastPayment;
    }

    public Integer getTimesLoggedIn() {
        return timesLoggedIn;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public String getAffiliateLink() {
        return affiliateLink;
    }

    public AccountContact getContact() {
        return contact;
    }

    public List<AccountPayments> getPayments() {
        return payments;
    }

    /**
     * An inner, non-static class, so each instance is tied to an AccountDetails. Its fields are
     * filled from the contact JSON under the same names, and the getters rename fname and lname.
     */
    public class AccountContact {
        private String fname;
        private String lname;
        private String email;
        private String company;
        private String address1;
        private String address2;
        private String city;
        private String state;
        private String zip;
        private String country;
        private String url;

        public String getFirstName() {
            return fname;
        }

        public String getLastName() {
            return lname;
        }

        public String getEmail() {
            return email;
        }

        public String getCompany() {
            return company;
        }

        public String getAddress1() {
            return address1;
        }

        public String getAddress2() {
            return address2;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getZip() {
            return zip;
        }

        public String getCountry() {
            return country;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Built one per orders element by extractObjectsFromArray.
     */
    public class AccountPayments extends GenericJsonConverter {
        private Integer orderId;
        private String type;
        private Double amount;
        private Date date;
        private Double creditsUser;

        /**
         * This getter and the getAmount and getCreditsUser getters unbox their wrapper fields to
         * primitives, so each throws NullPointerException if its field was never filled.
         */
        public int getOrderId() {
            return orderId;
        }

        public String getType() {
            return type;
        }

        public double getAmount() {
            return amount;
        }

        public Date getDate() {
            return date;
        }

        public double getCreditsUser() {
            return creditsUser;
        }
    }


}
