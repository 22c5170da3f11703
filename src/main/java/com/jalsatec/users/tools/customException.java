package com.jalsatec.users.tools;

public class customException extends Exception {
    
    public customException(String msg){
        //Message that will be shown for this new exception
        super(msg);
    }
}
