/*
 * Conditions of the proxy-service engine, evaluated by ExpressionEngineLoader through
 * SimpleExpressionEngine (expr.impl): comparisons of numbers, strings and the prepared
 * values (named by a letter), joined by && and ||, and value.equals(value, ...). A string
 * literal's token is its text without the quotes.
 * Example: a > 100 && b == "LAN" || "x".equals("x")
 */
grammar ExpressionEngine;

file : relation EOF ;

relation : expression ;

expression
    : expression AND expression                 # And
    | expression OR expression                  # Or
    | relationCondition LT relationCondition    # Lt
    | relationCondition GT relationCondition    # Gt
    | relationCondition EQ relationCondition    # Equal
    | relationCondition NE relationCondition    # Notequal
    | equals                                    # S2
    ;

equals : argument EQUALS LPAREN argulist RPAREN ;

argulist : argument (COMMA argument)* ;

argument : relationCondition                    # GetContext
    ;

relationCondition
    : INT                                       # Int
    | STRING                                    # Str
    | ID                                        # GetSDO
    ;

ints : INT ;

AND     : '&&' ;
OR      : '||' ;
LT      : '<' ;
GT      : '>' ;
EQ      : '==' ;
NE      : '!=' ;
EQUALS  : '.equals' ;
LPAREN  : '(' ;
RPAREN  : ')' ;
COMMA   : ',' ;
INT     : '-'? [0-9]+ ;
STRING  : '"' ~["\r\n]* '"' { setText(getText().substring(1, getText().length() - 1)); } ;
ID      : [a-zA-Z_] [a-zA-Z0-9_]* ;
WS      : [ \t\r\n]+ -> skip ;
