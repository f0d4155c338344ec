/*
 * Holds a JAXB-mapped list of validation messages, each with a severity, text, validation context
 * and step id. Severity is normalised to lowercase for the three known values, and the error count
 * uses that normalised value. Equality and hashing use only the raw severity and text, and
 * duplicate removal relies on that definition.
 */
package com.quatator.intkit.job;

import com.quatator.service.text.EqualityChecker;
import com.quatator.service.text.HashCodeCalculator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Messages")
public class Messages {
    
    public static class Message {
        
        @XmlElement(name = "MessageSeverity")
        private String severity;

        @XmlElement(name = "MessageText")
        private String text;
        
        @XmlElement(name = "ValidationContext")
        private String validationContext;
        @XmlElement(name = "StepId")
        private String stepId;
        
        
        /**
         * JAXB needs a no-argument constructor to create instances when unmarshalling.
         */
        public Message(){
            
        }
        
        /**
         * The step id is left null by this constructor and has no setter, so only unmarshalling
         * fills it.
         */
        public Message(String severity, String validationContext, String text){
            this.severity = severity;
            this.validationContext = validationContext;
            this.text = text;
        }

        /**
         * "ERROR" becomes "error", while an unknown value such as "Fatal" is returned unchanged. A
         * null severity falls through every check and returns null.
         */
        public String getSeverity() {
            if("Error".equalsIgnoreCase(severity)) {
                return "error";
            } else if ("Info".equalsIgnoreCase(severity)){
                return "info";
            } else if ("Warning".equalsIgnoreCase(severity)){
                return "warning";
            }
            return severity;
        }

        public String getText() {
            return text;
        }
        
        public String getValidationContext() {
            return validationContext;
        }
        
        /**
         * Because the severity is normalised first, "Error", "ERROR" and "error" all count as
         * errors.
         */
        public boolean isError() {
            return "error".equals(getSeverity());
        }
        
        @Override
        public String toString() {
            return "Message [severity=" + severity + ", text=" + text + ", validationContext="
                            + validationContext + "]";
        }
        
        @Override
        public boolean equals(Object other){
            if(other instanceof Message){
                Message another = (Message) other;
                // This compares the raw severity field, so messages with "Error" and "error" are
                // unequal. Context and step id are ignored.
                return EqualityChecker.areEqual( severity,  another.severity, 
                                text, another.text);
            }
            return false;
        }
        
        @Override
        public int hashCode(){
            return HashCodeCalculator.calculate( severity, text);
        }

        public String getStepId() {
            return stepId;
        }
    }
    
    @XmlElement(name = "Message")
    private List<Message> messages = new ArrayList<Message>();

    
    /**
     * Returns the live list, so changes made through it alter this object; removeDuplicates
     * depends on that.
     */
    public List<Message> getMessage() {
        return messages;
    }
    
    public void addMessage( Message msg ) {
        messages.add( msg );
    }
    
    public int numberOfErrors(){
        int errorCount = 0;
        for(Message msg : messages){
            if ( msg.isError() ){
                errorCount++;
            }
        }
        return errorCount;
    }

    @Override
    public String toString() {
        return "Messages [message=" + messages + "], error count = " + numberOfErrors();
    }
    
    /**
     * Keeps the first occurrence and removes later ones through the iterator, which avoids a
     * ConcurrentModificationException. For example, [(Error,"x",ctxA), (Error,"x",ctxB)] leaves
     * only the ctxA message.
     */
    public void removeDuplicates(){
        Set<Message> uniqueMessages = new HashSet<>();
        Iterator<Message> messageIterator = getMessage().iterator();
        while ( messageIterator.hasNext()) {
            Message msg = messageIterator.next();
            if ( uniqueMessages.contains( msg)) {
                messageIterator.remove();
            }else{
                uniqueMessages.add( msg);
            }
        }
    }
}
