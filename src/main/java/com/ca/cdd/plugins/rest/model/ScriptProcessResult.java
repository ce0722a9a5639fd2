/*
 * Holds three strings that are set once in the constructor and exposed only through getters: a
 * status, a function result and an output parameter value. toString prints each one in quotes, so
 * a null field appears as 'null'.
 */
package com.ca.cdd.plugins.rest.model;

/***
 * Result produced from processing output script
 */
public class ScriptProcessResult {

    private String status;
    private String functionResult;
    private String outputParameterValue;

    public ScriptProcessResult(String status, String functionResult, String outputParameterValue) {
        this.status = status;
        this.functionResult = functionResult;
        this.outputParameterValue = outputParameterValue;
    }

    public String getStatus() {
        return status;
    }

    public String getFunctionResult() {
        return functionResult;
    }

    public String getOutputParameterValue() {
        return outputParameterValue;
    }

    @Override
    public String toString() {
        return "ScriptProcessResult{" +
                "status='" + status + '\'' +
                ", functionResult='" + functionResult + '\'' +
                ", outputParameterValue='" + outputParameterValue + '\'' +
                '}';
    }
}
