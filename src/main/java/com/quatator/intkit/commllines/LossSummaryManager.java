package com.quatator.intkit.commllines;

import com.quatator.account.model.IAccountLossSummaryManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.shared.APException;
import com.quatator.xpath.XPathException;
import com.quatator.xpath.XPathExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * This Class creates/manages 3rd Party Loss Summary data based on Loss inserted
 * in account xml
 */
public class LossSummaryManager implements IAccountLossSummaryManager {

    
    /**
     * constructor
     */
    public LossSummaryManager() {
        super();
    }

    /**
     * Create or update loss summary info
     * @param apAccountData
     * @throws APException 
     */
    @Override
    public void createOrUpdateLossSummaryInfo(APDataCollection apAccountData) throws APException {
        //Delete existing loss summary to rebuild it 
        int numOfLossSummary = apAccountData.getCount("LossSummary");
        try {            
            
            // The count is taken once before deletion, so each deleteElement call removes one
            // existing LossSummary; zero existing summaries skips the loop.
            if (numOfLossSummary > 0) {
                for (; numOfLossSummary > 0; numOfLossSummary--) {
                    apAccountData.deleteElement("LossSummary");
                }
            }
            
            Document accountDoc = apAccountData.getDocument();
            // Only AUTOB, BOP and WORK losses are summarized; losses with any other LOBCd get no
            // summary.
            XPathExpression<org.jdom2.Element> accLossAUTOBExpr = XPathExpression.get("/Account/Loss[LOBCd='AUTOB']");
            XPathExpression<org.jdom2.Element> accLossBOPExpr = XPathExpression.get("/Account/Loss[LOBCd='BOP']");
            XPathExpression<org.jdom2.Element> accLossWORKExpr = XPathExpression.get("/Account/Loss[LOBCd='WORK']");

            // Each line of business is evaluated and summarized separately, so summaries of
            // different lines never merge even if other key parts match.
            List<Element> accLossAUTOB = accLossAUTOBExpr.evaluate(accountDoc);
            List<Element> accLossBOP = accLossBOPExpr.evaluate(accountDoc);
            List<Element> accLossWORK = accLossWORKExpr.evaluate(accountDoc);
            
            // Add Loss Summary List for AUTOB
            addLossSummaryListToAccount(apAccountData, accLossAUTOB); 
            //BOP          
            addLossSummaryListToAccount(apAccountData, accLossBOP); 
            // WORK
            addLossSummaryListToAccount(apAccountData, accLossWORK); 
         
        } catch (XPathException ex) {
            throw new APException(ex);
        }

    }

    /**
     * Appends the loss summaries built from the given loss list; does nothing if the list is empty
     * @param apAccountData
     * @param accountLOBList
     */
    private void addLossSummaryListToAccount(APDataCollection apAccountData, List<Element> accountLOBList) {
        if (!accountLOBList.isEmpty()) {
            List<LossSummary> lossSummaryList = createLossSummaryForLOB(accountLOBList);
            for (LossSummary lossSummary : lossSummaryList) {
                
                // Summaries are appended in HashMap iteration order, so their order in the account
                // XML is not defined.
                lossSummary.getLossSummaryAsAggregate().appendTo(apAccountData, "", null);                
            }
        }
    }

    /**
     * create Loss summary List for LOBObject , LOB Summary can Multiple depending on reporting period, policy number and insurer
     * @param lossAggList
     * @return
     */
    private List<LossSummary> createLossSummaryForLOB(List<Element> lossAggList) {
        //Create a HashMap to store LossSummary
        //as Key will use compositeKey of LOBCode, reportingPeriod, PolicyNumber and InsurerName
        Map<String, LossSummary> lossSummaryMap = new HashMap<String, LossSummary>();   
        if (!lossAggList.isEmpty()) {

            for (Element accountLoss : lossAggList) {

                // A throwaway LossSummary is built only to compute the key; the key reads LOBCd,
                // ReportingPeriod, PolicyNumber and InsurerName, and a Loss with no
                // ReportingPeriod child fails with NullPointerException.
                String uniqueKey = new LossSummary().getLossSummaryKeyFromLoss(accountLoss);  
                
                LossSummary lossSummary =  lossSummaryMap.get(uniqueKey);
                // The first loss for a key creates the summary with NumClaims 0 and Amt 0, so the
                // increment and add below count that loss too.
                if(lossSummary==null){
                    lossSummary = new LossSummary(accountLoss);
                    lossSummaryMap.put(lossSummary.getLossSummaryKey(), lossSummary);
                }
            
                
                lossSummary.incrementNumClaims();
                // A Loss with no TotalPaidAmt child fails here; a missing or non-integer Amt adds
                // 0. Example: losses with Amt 100, 250 and "12.5" give NumClaims 3 and
                // TotalPaidAmt 350.
                lossSummary.updateTotalPaidAmt(accountLoss.getChild("TotalPaidAmt").getChildText("Amt"));                
            }
        }
        
        return new ArrayList<LossSummary>(lossSummaryMap.values());       
    }
    
    
    
      
    /**
     * Sub Class LossSummary Template with XML and helper method
     */
    private static final class LossSummary  {

        //Element wrapper for loss summary
        private Element lossSummary = null;
        private String lossSummaryKey = null;
        
        /**
         * Constructor will call if Loss Summary group to be created
         */
        public LossSummary() {
            // Only builds the NumClaims and TotalPaidAmt skeleton; lossSummaryKey stays null, so
            // this form serves only for key computation.
            createLossSummaryElement();
        }

        /**
         * this constructor will be called if element to copy from Loss Object
         * @param copyFromLoss
         */
        public LossSummary(Element copyFromLoss) {
            // The key children are added after the skeleton, so they follow NumClaims and
            // TotalPaidAmt in element order. A Loss missing any of the four children fails with
            // NullPointerException.
            lossSummary = createLossSummaryElement();
            //Get Keys 
            lossSummary.addContent(copyFromLoss.getChild("LOBCd").clone());
            lossSummary.addContent(copyFromLoss.getChild("ReportingPeriod").clone());
            lossSummary.addContent(copyFromLoss.getChild("PolicyNumber").clone());
            lossSummary.addContent(copyFromLoss.getChild("InsurerName").clone());
            // The key is computed from the copied children, so it equals the key
            // getLossSummaryKeyFromLoss gives for the source Loss.
            lossSummaryKey = createLossSummaryKey(lossSummary);               
            
        }

      
        /**
         * Helper method that will construct Loss Summary groups for Account
         * 
         * 
         <LossSummary saved="true">
            <LOBCd>AUTOB</LOBCd>
            <ReportingPeriod>
                <EffectiveDt>07/30/2007</EffectiveDt>
                <ExpirationDt>07/30/2008</ExpirationDt>
            </ReportingPeriod>
            <PolicyNumber>123</PolicyNumber>
            <InsurerName>SampleInsurer</InsurerName>
            <NumClaims>1</NumClaims>
            <TotalPaidAmt>
                <Amt>0</Amt>
            </TotalPaidAmt>
        </LossSummary>
         */
        private Element createLossSummaryElement() {
            
            //Create only required structure
            
            lossSummary = new Element("LossSummary");
            lossSummary.setAttribute("saved", "true");
            Element numClaimsElem = new Element("NumClaims");
            numClaimsElem.addContent("0");
            lossSummary.addContent(numClaimsElem);
            Element totalPaidAmtElem = new Element("TotalPaidAmt");
            Element amtElem = new Element("Amt");
            amtElem.addContent("0");
            totalPaidAmtElem.addContent(amtElem);
            lossSummary.addContent(totalPaidAmtElem);
            return lossSummary;                 
            
        }
        
        /**
         * Get Loss Structure as APAggregate 
         * @return
         */
        public Aggregate getLossSummaryAsAggregate(){
            return new Aggregate(lossSummary);
        }
        
        
        /**
         * Set number of Claims
         * @param numberOfClaim
         */
        public void setNumClaims(int numberOfClaim){
            
            lossSummary.getChild("NumClaims").setText(String.valueOf(numberOfClaim));
        }
        
        public void incrementNumClaims(){
            int numClaims = getNumClaims();
            numClaims++;
            this.setNumClaims(numClaims);
        }
        
        public int getNumClaims(){
            return getIntValue(lossSummary.getChildTextNormalize("NumClaims"));
        }
        
        
        /**
         * Get totalPaidAmt
         * @return
         */
        public int getTotalPaidAmt(){
            
            // Amounts are whole integers; a decimal or empty Amt parses as 0.
            return getIntValue(lossSummary.getChild("TotalPaidAmt").getChildText("Amt"));
        }
        
        /**
         * Update TotalPaidAmount
         * @param totalPaidAmt
         */
        public int updateTotalPaidAmt(String totalPaidAmt){
            
            // Sum uses int arithmetic and can overflow past Integer.MAX_VALUE without error.
            int updatedTotalPaidAmt = getTotalPaidAmt() + getIntValue(totalPaidAmt); 
            lossSummary.getChild("TotalPaidAmt").getChild("Amt").setText(String.valueOf(updatedTotalPaidAmt));
            
            return updatedTotalPaidAmt;
            
        }
        
        
       
        
        /**
         * Get keys for LossGroup so that we can merge object Claim 
         * @param lossElement <Loss>
         * @return global Key
         */
        
        public String getLossSummaryKeyFromLoss(Element lossElement){
            
            return createLossSummaryKey(lossElement);              
                    
            
        }
        
        private String createLossSummaryKey(Element element){
              
            
            String lobCd = element.getChildTextNormalize("LOBCd");            
            
            String effectiveDt = element.getChild("ReportingPeriod").getChildTextNormalize("EffectiveDt");
            String expirationDt = element.getChild("ReportingPeriod").getChildTextNormalize("ExpirationDt");
            
            String policyNumber = element.getChildTextNormalize("PolicyNumber");
            String carrierName = element.getChildTextNormalize("InsurerName");
            
            // Missing children normalize to null and appear as "null" in the key. Example:
            // AUTOB~07/30/2007~07/30/2008~123~SampleInsurer.
            return lobCd+ "~" + effectiveDt + "~" + expirationDt + "~" + policyNumber +"~" + carrierName;
            
        }
        
        public String getLossSummaryKey(){
            return lossSummaryKey;
        }
        
        
      
        
        /**
         * This is the helper method which returns an integer representation
         * of the value passed as arguments.
         * 
         * @param strValue
         * @return int get value
         */
        public int getIntValue(String strValue) {
            int intValue = 0;
            try {
                // Null, empty and non-numeric text all yield 0 instead of throwing.
                intValue = Integer.parseInt(strValue);
            } catch (NumberFormatException nfe) {
              // no action needed
            }
            return intValue;
        }

       

    }

}
